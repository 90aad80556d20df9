/*
 * Collects TVs on the local network as DiscoveredTv records, either from announcements (SSDP
 * replies and Android TV NSD services) or by probing TCP control ports. Each search method writes
 * into a ConcurrentHashMap keyed by host address, so searches can share one map while running at
 * once. scan hands itself and the timeout entirely to ScanBlock. probeSubnet gives
 * ProbeSubnetBlock a fresh map and its coroutine scope, waits for that scope, then returns the
 * values sorted by lowercased name.
 */
package com.weltavel.pccontroller.tv.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.weltavel.pccontroller.tv.DiscoveredTv
import com.weltavel.pccontroller.tv.TvProtocol
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Finds TVs on the LAN: SSDP and NSD together ([scan]), or a TCP probe of a /24 ([probeSubnet]).
 * [ssdpHost] is where M-SEARCH goes: the SSDP group by default.
 */
class TvDiscovery(
    private val context: Context,
    private val ssdpHost: String = "239.255.255.250",
    private val ssdpPort: Int = 1900,
) {

    /**
     * Which searches run and how their results merge are decided by ScanBlock; TvDiscoveryTest
     * expects SSDP and NSD hits in one list sorted by name.
     */
    suspend fun scan(timeoutMs: Long = 4_000): List<DiscoveredTv> = ScanBlock(timeoutMs, this)()

    suspend fun probeSubnet(prefix: String): List<DiscoveredTv> {
        val out = ConcurrentHashMap<String, DiscoveredTv>()
        // coroutineScope returns only after every child started inside it has finished, so the map
        // is complete when it is read below.
        coroutineScope { ProbeSubnetBlock(prefix, out, this@TvDiscovery)(this) }
        // Lowercasing makes the order case-insensitive, e.g. "bedroom tv" sorts before "Living
        // Room".
        return out.values.sortedBy { it.name.lowercase() }
    }

    /** One M-SEARCH, then replies are read for [SSDP_LISTEN_MS], or until cancelled. */
    internal suspend fun ssdpSearch(found: ConcurrentHashMap<String, DiscoveredTv>) = withContext(Dispatchers.IO) {
        // HOST always names the SSDP group, even when ssdpHost points elsewhere. MX 2 asks devices
        // to reply within 2 s, inside the 3 s listen window.
        val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n" +
            "MX: 2\r\nST: ssdp:all\r\n\r\n"
        DatagramSocket().use { sock ->
            val bytes = search.toByteArray(Charsets.US_ASCII)
            // The request goes out once and is never resent, so if it is lost this search finds
            // nothing.
            sock.send(DatagramPacket(bytes, bytes.size, InetSocketAddress(ssdpHost, ssdpPort)))
            val deadline = System.currentTimeMillis() + SSDP_LISTEN_MS
            val buf = ByteArray(4096)
            // isActive ends the loop on cancellation between polls; the short poll timeout bounds
            // how long a blocked receive can delay that check.
            while (isActive) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                // Example: with 250 ms left the poll waits 100 ms; with 40 ms left it waits 40, so
                // the last receive ends at the deadline.
                sock.soTimeout = minOf(left, SSDP_POLL_MS).toInt()
                val packet = DatagramPacket(buf, buf.size)
                // A poll timeout only leads back to the cancellation and deadline checks.
                try { sock.receive(packet) } catch (_: SocketTimeoutException) { continue }
                // Names are trimmed and uppercased, so header matching ignores case. Splitting at
                // the first colon keeps values such as LOCATION URLs whole. Lines with no colon,
                // like the status line, are dropped, and a repeated header keeps its last value.
                val headers = String(packet.data, 0, packet.length, Charsets.UTF_8).split("\r\n", "\n")
                    .mapNotNull { line -> line.indexOf(':').takeIf { it > 0 }?.let { line.substring(0, it).trim().uppercase() to line.substring(it + 1).trim() } }
                    .toMap()
                val tags = listOf("ST", "USN", "SERVER").joinToString(" ") { headers[it].orEmpty() }.lowercase()
                // Vendors are tested in this order and the first match wins; a reply from any
                // other device is skipped. Example: ST roku:ecp with SERVER Roku/9.3.0 gives ROKU.
                val protocol = when {
                    "roku:ecp" in tags -> TvProtocol.ROKU
                    "samsung" in tags -> TvProtocol.SAMSUNG
                    "lge" in tags || "webos" in tags -> TvProtocol.LG
                    "sony" in tags -> TvProtocol.BRAVIA
                    else -> continue
                }
                val location = headers["LOCATION"]
                val uri = location?.let { runCatching { URI(it) }.getOrNull() }
                // The host comes from the LOCATION URL when it parses and has one; otherwise it is
                // the sender's address.
                val host = uri?.host ?: packet.address.hostAddress ?: continue
                // A host already in the map, from an earlier reply or another search, is skipped
                // before its description is fetched, so the first entry for a host stands.
                if (found.containsKey(host)) continue
                // An unreachable or failing LOCATION gives an empty description. The name then
                // falls back to the host, and modelName is left out of meta.
                val description = location?.let { fetchDescription(it) }.orEmpty()
                val meta = buildMap {
                    xmlTag(description, "modelName")?.let { put("modelName", it) }
                    headers["SERVER"]?.let { put("ssdpServer", it) }
                    location?.let { put("location", it) }
                }
                found[host] = DiscoveredTv(
                    id = headers["USN"] ?: host,
                    name = xmlTag(description, "friendlyName") ?: host,
                    host = host,
                    protocol = protocol,
                    port = uri?.port?.takeIf { it > 0 } ?: 0,
                    meta = meta,
                )
            }
        }
    }

    /** NSD discovery of Android TV remote services, each resolved; stopped after [timeoutMs]. */
    @Suppress("DEPRECATION") // resolveService and NsdServiceInfo.host work on every API level
    internal suspend fun nsdSearch(found: ConcurrentHashMap<String, DiscoveredTv>, timeoutMs: Long) {
        // Without an NsdManager the search finds nothing and returns at once.
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                // Each found service gets its own resolve; a failed resolve is ignored, so that
                // service simply does not appear.
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        val host = resolved.host?.hostAddress ?: return
                        // Unlike the SSDP path, a resolved service overwrites any entry already
                        // stored for the same host.
                        found[host] = DiscoveredTv(
                            id = resolved.serviceName,
                            name = resolved.serviceName,
                            host = host,
                            protocol = TvProtocol.ANDROID_TV,
                            port = resolved.port,
                        )
                    }
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                })
            }
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        nsd.discoverServices(ATV_SERVICE, NsdManager.PROTOCOL_DNS_SD, listener)
        try {
            // Cancelling the caller ends the delay early, and the finally still stops discovery so
            // the listener is not left registered.
            delay(timeoutMs)
        } finally {
            // stopServiceDiscovery can throw, for instance when discovery never started;
            // runCatching keeps that from masking the delay's outcome.
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
    }

    /** A TCP connect to each known control port of "$prefix.$host"; the first that opens names the TV. */
    internal fun probeHost(prefix: String, host: Int, out: ConcurrentHashMap<String, DiscoveredTv>) {
        val ip = "$prefix.$host"
        // Ports are tried in PROBE_PORTS order, so a host with both 6466 and 8060 open is reported
        // as Android TV. A host that answers none of them costs up to 4 × 300 ms.
        for ((port, protocol) in PROBE_PORTS) {
            // Any connect failure, refused or timed out, counts as closed; an opened socket is
            // closed again straight away.
            val open = runCatching { Socket().use { it.connect(InetSocketAddress(ip, port), PROBE_TIMEOUT_MS) } }.isSuccess
            if (open) {
                out[ip] = DiscoveredTv(id = ip, name = ip, host = ip, protocol = protocol, port = port)
                return
            }
        }
    }

    /**
     * Any failure gives null: a bad URL, a non-HTTP scheme (the cast throws), a timeout or an
     * error status.
     */
    private fun fetchDescription(location: String): String? = runCatching {
        val conn = URI(location).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 1_500
        conn.readTimeout = 1_500
        // Each timeout is 1.5 s and bounds the connect and each read, not the whole download.
        try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
    }.getOrNull()

    /**
     * Takes the first occurrence with its text trimmed, and only for a tag written without
     * attributes. An empty or all-space value gives null. Example: "<friendlyName> Den TV
     * </friendlyName>" gives "Den TV".
     */
    private fun xmlTag(xml: String, tag: String): String? =
        Regex("<$tag>\\s*([^<]*?)\\s*</$tag>").find(xml)?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }

    private companion object {
        const val ATV_SERVICE = "_androidtvremote2._tcp"
        /**
         * The SSDP listen time is fixed here and does not follow scan's timeout.
         */
        const val SSDP_LISTEN_MS = 3_000L
        const val SSDP_POLL_MS = 100L
        const val PROBE_TIMEOUT_MS = 300
        val PROBE_PORTS = listOf(
            6466 to TvProtocol.ANDROID_TV,
            8060 to TvProtocol.ROKU,
            8001 to TvProtocol.SAMSUNG,
            3000 to TvProtocol.LG,
        )
    }
}
