/*
 * Tests TvDiscovery on loopback. scan must merge an SsdpResponder reply with an NSD service
 * injected through Robolectric's NsdManager shadow, and must return at its timeout. probeSubnet
 * must spot a listener on the Android TV port.
 */
package com.weltavel.pccontroller.tv.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.weltavel.pccontroller.tv.DiscoveredTv
import com.weltavel.pccontroller.tv.TvProtocol
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SsdpResponder

@RunWith(RobolectricTestRunner::class)
class TvDiscoveryTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    @Suppress("DEPRECATION")
    fun scanFindsSsdpAndNsdTvsSortedByName() = runBlocking {
        SsdpResponder("Living Room Roku", "Roku Ultra").use {
            // scan runs on IO in the background so this coroutine can feed it NSD events while it
            // waits.
            val scan = async(Dispatchers.IO) { TvDiscovery(context, ssdpHost = "127.0.0.1").scan(2_000) }
            val nsd = shadowOf(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
            // Waits until scan has registered its discovery listener; an event injected earlier
            // would reach no one.
            while (nsd.getDiscoveryListeners(ATV).isNullOrEmpty()) Thread.sleep(20)
            val service = NsdServiceInfo().apply { serviceName = "Bedroom TV"; serviceType = ATV }
            // Calling the listeners by hand plays the platform's part: onServiceFound makes
            // nsdSearch call resolveService, and its listener is then given the resolved address.
            nsd.getDiscoveryListeners(ATV)!!.single().onServiceFound(service)
            val resolved = NsdServiceInfo().apply {
                serviceName = "Bedroom TV"; serviceType = ATV
                host = InetAddress.getByName("127.0.0.2"); port = 6466
            }
            nsd.getResolveListeners(service)!!.single().onServiceResolved(resolved)

            val tvs = scan.await()
            assertEquals(listOf("Bedroom TV", "Living Room Roku"), tvs.map { it.name })
            // The NSD entry takes both id and name from the service name, with the resolved host
            // and port.
            assertEquals(DiscoveredTv("Bedroom TV", "Bedroom TV", "127.0.0.2", TvProtocol.ANDROID_TV, 6466), tvs[0])
            val roku = tvs[1]
            assertEquals(TvProtocol.ROKU, roku.protocol)
            assertEquals("127.0.0.1", roku.host)
            // The id is the USN header, and modelName comes from the description XML fetched
            // through LOCATION.
            assertEquals("uuid:roku:ecp:STANDIN0001", roku.id)
            assertEquals("Roku Ultra", roku.meta["modelName"])
            // No discovery listener is left once scan returns, showing that discovery was stopped.
            assertEquals(emptyList<Any>(), nsd.getDiscoveryListeners(ATV).orEmpty())
        }
    }

    @Test
    fun scanReturnsAtItsTimeoutWhileTheSsdpSearchStillListens() = runBlocking {
        val started = System.currentTimeMillis()
        // With nothing answering, scan must still return well inside the 3 s SSDP listen window.
        assertEquals(emptyList<DiscoveredTv>(), TvDiscovery(context, ssdpHost = "127.0.0.1").scan(500))
        assertTrue(System.currentTimeMillis() - started < 2_000)
    }

    @Test
    fun probeSubnetFindsTheListenerOnTheAndroidTvPort() = runBlocking {
        ServerSocket().use { tv ->
            tv.reuseAddress = true
            tv.bind(InetSocketAddress("127.0.0.1", 6466))
            val tvs = TvDiscovery(context).probeSubnet("127.0.0")
            assertEquals(listOf("127.0.0.1" to TvProtocol.ANDROID_TV), tvs.map { it.host to it.protocol })
        }
    }

    private companion object {
        const val ATV = "_androidtvremote2._tcp"
    }
}
