/*
 * Drives AndroidTvClient against StandInAndroidTv on loopback, covering pairing and reconnect, key
 * and text delivery, volume and ping handling, and reporting of a lost session. JUnit builds a
 * fresh instance per test, so each test gets its own TV, closed in stopTv. The TV records what
 * arrives on its own threads, so tests poll its lists with waitFor before asserting.
 */
package com.weltavel.pccontroller.tv.androidtv

import android.content.Context
import com.weltavel.pccontroller.tv.VolumeStatus
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInAndroidTv

@RunWith(RobolectricTestRunner::class)
class AndroidTvClientTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val tv = StandInAndroidTv()

    @After
    fun stopTv() = tv.close()

    private suspend fun pairedClient(): AndroidTvClient {
        val client = AndroidTvClient(context, "127.0.0.1")
        // A failed connect is taken as the PIN request, and the code the TV computed is fed back
        // to finish pairing.
        if (client.connect().isFailure) client.finishPairing(tv.shownCode!!).getOrThrow()
        return client
    }

    /**
     * Polls every 20 ms and fails after 5 s, so a message that never arrives fails the test
     * instead of hanging it.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun pairsWithTheShownCodeAndThenReconnectsWithoutOne() = runBlocking {
        val client = AndroidTvClient(context, "127.0.0.1")
        assertTrue(client.connect().exceptionOrNull() is NeedPinException)
        val code = tv.shownCode!!
        // Only the first byte changes, e.g. 3A12 becomes 3B12 and FF12 wraps to 0012. The last two
        // bytes, which the TV hashes into its expected secret, stay the same.
        val wrongFirst = "%02X".format((code.substring(0, 2).toInt(16) + 1) and 0xFF) + code.substring(2)
        assertTrue(client.finishPairing(wrongFirst).isFailure)
        assertFalse(client.isLive)
        assertTrue(client.finishPairing(code).isSuccess)
        assertTrue(client.isLive)

        // A second client on the same context reuses AtvCert's stored identity, so the TV finds
        // its key already paired and connect succeeds with no code.
        val again = AndroidTvClient(context, "127.0.0.1")
        assertTrue(again.connect().isSuccess)
        assertTrue(again.isLive)
        client.disconnect()
        again.disconnect()
    }

    @Test
    fun keysReachTheTvWithTheirDirection() = runBlocking {
        val client = pairedClient()
        assertTrue(client.sendAction("home", true))
        assertTrue(client.sendAction("home", false))
        assertFalse(client.sendAction("warp", true))
        assertTrue(client.sendKeyCode("KeyA", true))
        assertTrue(client.sendKeyCode("Digit5", true))
        waitFor { tv.keys.size >= 4 }
        val start = AtvKeys.START_LONG
        // Codes are Android key codes (home 3, A 29, digit 5 12). A pressed key arrives with
        // START_LONG and a release with END_LONG. The unknown action sent nothing, since exactly
        // four keys arrived.
        assertEquals(listOf(3 to start, 3 to AtvKeys.END_LONG, 29 to start, 12 to start), tv.keys)
        client.disconnect()
    }

    @Test
    fun appLinksAndTextCarryTheTvsImeCounters() = runBlocking {
        val client = pairedClient()
        assertTrue(client.launchApp("https://www.example.com/watch/1"))
        // The IME show message gives the counters that the inserted text must carry. Once the
        // later ping's echo is seen, the client has read the IME message too.
        tv.sendImeShow(5, 9)
        tv.ping(1)
        waitFor { tv.pingEchoes.isNotEmpty() }
        assertTrue(client.insertText("hello"))
        // Empty text is refused and sends nothing, which is why texts holds a single entry.
        assertFalse(client.insertText(""))
        waitFor { tv.texts.isNotEmpty() }
        assertEquals(listOf("https://www.example.com/watch/1"), tv.links)
        assertEquals(listOf(Triple(5, 9, "hello")), tv.texts)
        client.disconnect()
    }

    @Test
    fun volumeReadsBackAsPercentAndPingsAreEchoed() = runBlocking {
        val client = pairedClient()
        tv.sendVolume(7, 15, true)
        tv.ping(42)
        waitFor { tv.pingEchoes.isNotEmpty() }
        assertEquals(listOf(42L), tv.pingEchoes)
        // Volume is reported as level over max in percent: 7 of 15 is 46.67, reported as 46.
        assertEquals(VolumeStatus(46, true), client.volumeStatus())
        client.disconnect()
    }

    @Test
    fun aDroppedChannelIsReportedOnceButDisconnectIsNot() = runBlocking {
        val lost = AtomicInteger()
        val dropped = pairedClient().apply { onSessionLost = { lost.incrementAndGet() } }
        // Closing the TV's end of the remote channel must fire onSessionLost.
        tv.drop()
        waitFor { lost.get() > 0 }
        assertFalse(dropped.isLive)

        val ended = pairedClient().apply { onSessionLost = { lost.incrementAndGet() } }
        assertTrue(ended.isLive)
        ended.disconnect()
        assertFalse(ended.isLive)
        // The pause gives a late onSessionLost from the deliberate disconnect time to be counted;
        // the count must stay at the one from the drop.
        Thread.sleep(300)
        assertEquals(1, lost.get())
    }
}
