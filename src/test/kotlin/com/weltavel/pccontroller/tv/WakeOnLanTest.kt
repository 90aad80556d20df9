/*
 * Checks WakeOnLan's packet by listening on loopback UDP port 9, with the broadcastAddress setting
 * pointed there before each test and set back afterwards.
 */
package com.weltavel.pccontroller.tv

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class WakeOnLanTest {

    @Before
    fun broadcastOnLoopback() { WakeOnLan.broadcastAddress = "127.0.0.1" }

    @After
    fun restoreBroadcast() { WakeOnLan.broadcastAddress = "255.255.255.255" }

    @Test
    fun sendsTheMagicPacketToTheBroadcastSetting() {
        DatagramSocket(InetSocketAddress("127.0.0.1", 9)).use { listener ->
            listener.soTimeout = 5_000
            assertTrue(WakeOnLan.send("127.0.0.1", "aa:bb:cc:dd:ee:ff"))
            val packet = DatagramPacket(ByteArray(200), 200)
            listener.receive(packet)
            val mac = byteArrayOf(0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0xDD.toByte(), 0xEE.toByte(), 0xFF.toByte())
            // A magic packet is six 0xFF bytes followed by the MAC 16 times: 6 + 16 × 6 = 102
            // bytes.
            val expected = ByteArray(6) { 0xFF.toByte() } + (1..16).flatMap { mac.toList() }
            assertArrayEquals(expected, packet.data.copyOf(packet.length))
        }
    }

    @Test
    fun refusesAMalformedMac() {
        // A MAC with five octets, or with a non-hex octet, gives false instead of an exception.
        assertFalse(WakeOnLan.send("127.0.0.1", "aa:bb:cc:dd:ee"))
        assertFalse(WakeOnLan.send("127.0.0.1", "aa:bb:cc:dd:ee:zz"))
    }
}
