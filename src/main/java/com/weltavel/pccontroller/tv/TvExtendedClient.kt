package com.weltavel.pccontroller.tv

/**
 * Optional richer control a backend can offer on top of the core keys. Backends default to
 * "unsupported", so non-capable protocols opt out for free.
 */
interface TvExtendedClient {
    /**
     * Callers should check these flags before calling the methods below, whose defaults report
     * failure or null.
     */
    val capabilities: TvCapabilities get() = TvCapabilities.NONE

    /** Inject text into the TV's keyboard / focused field. Returns success. */
    suspend fun insertText(text: String): Boolean = false

    /** Absolute volume level 0..100. */
    suspend fun setVolume(percent: Int): Boolean = false

    /** Current absolute volume, or null if unknown/unsupported. */
    suspend fun volumeStatus(): VolumeStatus? = null

    /** Best-effort wake (power on). */
    suspend fun wake(): Boolean = false

    /**
     * Probe on-state: true = on, false = off, null = unknown/backend-can't-tell.
     */
    suspend fun powerOn(): Boolean? = null
}
