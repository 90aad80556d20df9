package com.weltavel.pccontroller.tv

/** What an extended backend can do beyond basic keypresses. All false → basic keys only. */
data class TvCapabilities(
    val absoluteVolume: Boolean = false,   // get/set the TV's own volume level
    val volumeStatus: Boolean = false,     // read current volume + mute
    val insertText: Boolean = false,       // type into the TV's keyboard
    val powerStatus: Boolean = false,      // probe on/off
    val extendedMedia: Boolean = false,    // launch streaming apps / extended transport
) {
    /**
     * A single shared all-false instance is what extended backends report by default, meaning
     * basic keys only.
     */
    companion object {
        val NONE = TvCapabilities()
    }
}
