package com.weltavel.pccontroller.tv.discovery

import com.weltavel.pccontroller.tv.DiscoveredTv
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Probe de los hosts 1..254 del /24 indicado por [prefix], en paralelo sobre
 * `Dispatchers.IO` con `async`s+`awaitAll`.
 *
 * El orden no afecta al resultado porque la probe escribe en [out] (thread-safe).
 */
internal class ProbeSubnetBlock(
    private val prefix: String,
    private val out: ConcurrentHashMap<String, DiscoveredTv>,
    private val discovery: TvDiscovery,
) {
    /**
     * Starts all 254 probes at once and returns 254 Units in host order. awaitAll fails with the
     * first exception any probe throws.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Unit> =
        (1..254).map { host ->
            scope.async(Dispatchers.IO) {
                // Every probe shares the same out map, so the thread-safe map is what keeps
                // concurrent writes from being lost.
                discovery.probeHost(prefix, host, out)
            }
        }.awaitAll()
}
