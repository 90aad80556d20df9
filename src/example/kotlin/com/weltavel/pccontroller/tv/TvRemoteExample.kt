/*
 * Runs the whole TV layer once on loopback and prints each result rather than asserting it. It
 * starts StandInAndroidTv and SsdpResponder, then finds them by SSDP scan and by subnet probe. It
 * saves the Android TV hit in TvRemoteHub, pairs using the code the TV exposes, sends keys, text
 * and a link, reads the volume back, and finally sends a wake packet.
 */
package com.weltavel.pccontroller.tv

import com.weltavel.pccontroller.tv.androidtv.AndroidTvClient
import com.weltavel.pccontroller.tv.discovery.TvDiscovery
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.SsdpResponder
import stubs.StandInAndroidTv

/** A caller's walk through the TV layer, against the stand-ins in stubs/ on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class TvRemoteExample {

    @Test
    fun walk() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        StandInAndroidTv().use { tv ->
            SsdpResponder("Living Room Roku", "Roku Ultra").use {
                val discovery = TvDiscovery(context, ssdpHost = "127.0.0.1")
                println("scan: ${discovery.scan(2_000)}")
                val probed = discovery.probeSubnet("127.0.0")
                println("probeSubnet: $probed")

                val hub = TvRemoteHub(context)
                // first throws if the probe returned no ANDROID_TV entry, so the walk stops here
                // without a listener on port 6466.
                hub.save(probed.first { it.protocol == TvProtocol.ANDROID_TV })
                val client = hub.client() as AndroidTvClient
                println("saved: ${hub.saved()}")
                println("connect: ${client.connect().exceptionOrNull()}")
                println("the TV shows ${tv.shownCode}")
                // The !! relies on connect having run pairing up to the code step, which is when
                // the TV sets shownCode.
                println("finishPairing: ${client.finishPairing(tv.shownCode!!)}, live: ${client.isLive}")
                println("home: ${client.sendAction("home", true)} ${client.sendAction("home", false)}")
                println("insertText: ${client.insertText("hello")}")
                println("launchApp: ${client.launchApp("https://www.example.com/watch/1")}")
                tv.sendVolume(7, 15, false)
                // The pause lets the volume frame reach the client before volumeStatus is asked.
                Thread.sleep(300)
                println("volumeStatus: ${client.volumeStatus()}")
                println("the TV received keys ${tv.keys}, text ${tv.texts}, links ${tv.links}")
                client.disconnect()
                println("disconnected, live: ${client.isLive}")
            }
        }
        // Points the magic packet at loopback; unlike WakeOnLanTest, this walk leaves the setting
        // changed afterwards.
        WakeOnLan.broadcastAddress = "127.0.0.1"
        println("wake: ${WakeOnLan.send("127.0.0.1", "aa:bb:cc:dd:ee:ff")}")
    }
}
