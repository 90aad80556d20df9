package com.weltavel.pccontroller.tv

/**
 * A TV we found on the network.
 */
data class DiscoveredTv(
    /** Stable id for the set. */
    val id: String,
    val name: String,
    /** IP literal, no scheme/port. See [TvHost]. */
    val host: String,
    val protocol: TvProtocol,
    /** Advertised port (0 unknown). */
    val port: Int = 0,
    /** Anything useful for disambiguation: modelName, ssdpServer, location, model… */
    val meta: Map<String, String> = emptyMap(),
)
