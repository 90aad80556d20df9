package com.weltavel.pccontroller.tv.androidtv

/**
 * Key-code translation for Android TV remotes.
 *
 * The keycodes are the integers Android defines (KeyEvent.KEYCODE_*).
 */
object AtvKeys {

    /** Key event direction values. */
    const val START_LONG: Int = 1   // press started
    const val END_LONG: Int = 2     // press finished
    const val SHORT: Int = 3        // quick press

    /**
     * Map a /key/press action to a KeyEvent.KEYCODE_* value, or null if unmapped.
     */
    fun actionCode(action: String): Int? = when (action) {
        "power" -> 26            // KEYCODE_POWER
        "home" -> 3              // KEYCODE_HOME
        "back" -> 4              // KEYCODE_BACK
        "menu" -> 82             // KEYCODE_MENU
        "input" -> 178           // KEYCODE_TV_INPUT
        "info" -> 165            // KEYCODE_INFO
        "ok" -> 23               // KEYCODE_DPAD_CENTER
        "up" -> 19               // KEYCODE_DPAD_UP
        "down" -> 20             // KEYCODE_DPAD_DOWN
        "left" -> 21             // KEYCODE_DPAD_LEFT
        "right" -> 22            // KEYCODE_DPAD_RIGHT
        "volUp" -> 24            // KEYCODE_VOLUME_UP
        "volDown" -> 25          // KEYCODE_VOLUME_DOWN
        "mute" -> 164            // KEYCODE_VOLUME_MUTE
        "prev" -> 88             // KEYCODE_MEDIA_PREVIOUS
        "next" -> 87             // KEYCODE_MEDIA_NEXT
        "play" -> 85             // KEYCODE_MEDIA_PLAY_PAUSE
        "skipBack" -> 273        // KEYCODE_MEDIA_SKIP_BACKWARD
        "skipFwd" -> 272         // KEYCODE_MEDIA_SKIP_FORWARD
        "search" -> 84           // KEYCODE_SEARCH
        else -> null
    }

    /**
     * Map a browser `KeyboardEvent.code` → an Android KEYCODE_* integer, or null if
     * unmapped. Letters/digits follow the fixed Android layout
     * (KEYCODE_A = 29 .. KEYCODE_Z = 54, KEYCODE_0 = 7 .. KEYCODE_9 = 16).
     */
    fun domCode(code: String): Int? = when {
        // Only single-letter codes such as "KeyQ" match: Q gives 29 + 16 = 45.
        code.startsWith("Key") && code.length == 4 -> {
            val c = code[3]
            if (c in 'A'..'Z') 29 + (c - 'A') else null
        }
        code.startsWith("Digit") && code.length == 6 ->
            code[5].digitToIntOrNull()?.let { 7 + it }
        // Enter selects the focused item, matching the "ok" remote action.
        code == "Enter" || code == "NumpadEnter" -> 23       // KEYCODE_DPAD_CENTER
        code == "Backspace" -> 4                              // KEYCODE_BACK
        code == "Space" -> 62                                 // KEYCODE_SPACE
        // Escape and Backspace both map to back, so either key leaves the current screen.
        code == "Escape" -> 4                                 // KEYCODE_BACK
        code == "Home" -> 3                                   // KEYCODE_HOME
        code == "ArrowUp" -> 19
        code == "ArrowDown" -> 20
        code == "ArrowLeft" -> 21
        code == "ArrowRight" -> 22
        code == "Slash" -> 76
        else -> null
    }

    /**
     * A key going down starts a long press and release ends it, so holding a key repeats on the TV
     * until released.
     */
    fun direction(down: Boolean): Int = if (down) START_LONG else END_LONG
}
