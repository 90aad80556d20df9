package com.weltavel.pccontroller.tv

/**
 * A live, connected TV backend. One per connected TV. [sendKeyCode] fires an abstract key
 * with a press or release edge; each backend maps it to its own command.
 *
 * Backends that can keep an open channel ([isLive]) hold it between presses; [onSessionLost]
 * fires when that channel drops.
 */
interface TvClient {
    /**
     * Identity fields let callers show which TV and protocol a live client belongs to.
     */
    val protocol: TvProtocol
    val deviceName: String
    val host: String

    /** True if this backend holds a persistent session worth watching for drops. */
    val isLive: Boolean get() = true

    /** Fired on an unexpected session drop. */
    var onSessionLost: (() -> Unit)?
        get() = null
        set(@Suppress("UNUSED_PARAMETER") value) {}

    /** Open / authenticate the session. */
    suspend fun connect(): Result<Unit>

    /** Send an abstract key with a press or release edge. */
    suspend fun sendKeyCode(code: String, down: Boolean): Boolean

    /**
     * Same press/release edge contract as sendKeyCode, but for a named action rather than a key
     * code.
     */
    suspend fun sendAction(action: String, down: Boolean): Boolean

    /** Launch an app by store id. */
    suspend fun launchApp(appId: String): Boolean

    /**
     * Ends the session; onSessionLost reports only unexpected drops.
     */
    suspend fun disconnect()
}
