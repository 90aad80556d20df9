package com.weltavel.pccontroller.tv.discovery

import com.weltavel.pccontroller.tv.DiscoveredTv
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Cuerpo de [TvDiscovery.scan]: lanza las búsquedas SSDP y NSD concurrentes,
 * espera como mucho [timeoutMs] a que terminen y devuelve las TVs encontradas
 * ordenadas por nombre.
 */
internal class ScanBlock(
    private val timeoutMs: Long,
    private val discovery: TvDiscovery,
) {
    suspend operator fun invoke(): List<DiscoveredTv> {
        val found = ConcurrentHashMap<String, DiscoveredTv>()
        // coroutineScope returns only after both async searches finish or are cancelled.
        coroutineScope {
            val jobs = listOf(
                async { discovery.ssdpSearch(found) },
                async { discovery.nsdSearch(found, timeoutMs) },
            )
            // A search still running at the timeout is cancelled. The result is discarded, because
            // the TVs are read from found.
            withTimeoutOrNull(timeoutMs) { jobs.awaitAll() } ?: jobs.forEach { it.cancel() }
        }
        // Names are compared in lowercase, so case does not affect the order. The map keys allow
        // only one TV per key.
        return found.values.sortedBy { it.name.lowercase() }
    }
}
