/*
 * Checks that TvRemoteHub keeps a saved TV across instances and hands out a client only for
 * Android TV. Also checks that TvHost.sanitize pulls a bare host out of pasted text.
 */
package com.weltavel.pccontroller.tv

import com.weltavel.pccontroller.tv.androidtv.AndroidTvClient
import com.weltavel.pccontroller.tv.androidtv.NeedPinException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInAndroidTv

@RunWith(RobolectricTestRunner::class)
class TvRemoteHubTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun remembersThePastedTvAndHandsOutItsClient() = runBlocking {
        // The host is pasted text with a label. A second hub's saved() shows it was stored reduced
        // to the address, which also proves the save outlives the instance.
        assertTrue(TvRemoteHub(context).save(DiscoveredTv("atv-1", "Den TV", "Den TV (127.0.0.1)", TvProtocol.ANDROID_TV), "0000"))
        val hub = TvRemoteHub(context)
        // A host from which no address can be taken is refused, and the earlier save stays in
        // place.
        assertFalse(hub.save(DiscoveredTv("x", "Nowhere", "Den TV", TvProtocol.ANDROID_TV)))
        assertEquals(DiscoveredTv("atv-1", "Den TV", "127.0.0.1", TvProtocol.ANDROID_TV), hub.saved())
        assertEquals("0000", hub.psk())

        val client = hub.client() as AndroidTvClient
        assertEquals("127.0.0.1", client.host)
        assertSame(client, hub.client())
        // An unpaired client connecting to a fresh StandInAndroidTv must be asked for a PIN.
        StandInAndroidTv().use { assertTrue(client.connect().exceptionOrNull() is NeedPinException) }
        client.cancelPairing()

        assertTrue(hub.save(DiscoveredTv("roku-1", "Roku", "127.0.0.1", TvProtocol.ROKU)))
        // Saving a Roku replaces the Android TV, and the hub then gives no client.
        assertNull(hub.client())
    }

    @Test
    fun sanitizeReducesPastedTextToABareHost() {
        // A parenthesised IP, an IP inside a sentence and a bare hostname each reduce to the host;
        // text with no host gives null.
        assertEquals("192.168.0.250", TvHost.sanitize("  Den TV (192.168.0.250) "))
        assertEquals("10.0.0.7", TvHost.sanitize("tv at 10.0.0.7, upstairs"))
        assertEquals("living-room.local", TvHost.sanitize("living-room.local"))
        assertNull(TvHost.sanitize("Den TV (no host)"))
    }
}
