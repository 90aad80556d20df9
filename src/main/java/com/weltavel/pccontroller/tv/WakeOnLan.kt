package com.weltavel.pccontroller.tv

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/** Wake-on-LAN. Learns the MAC from the kernel ARP table (/proc/net/arp),
 *  then wakes by broadcasting the magic packet to UDP 9/7. */
object WakeOnLan {

    /** The global broadcast address that every send adds; a setting, so runs can point it elsewhere. */
    var broadcastAddress = "255.255.255.255"

    fun parseMac(value: String): ByteArray? {
        // Accepts colon or dash separators; anything other than six groups, or a group that is not
        // hex, yields null.
        val parts = value.trim().split(":", "-")
        if (parts.size != 6) return null
        return try {
            ByteArray(6) { parts[it].toInt(16).toByte() }
        } catch (_: Exception) {
            null
        }
    }

    /** Best-effort LAN MAC for [host] via the ARP cache. Warm the neighbour
     *  entry with a few cheap TCP connects, then read /proc/net/arp. */
    fun macFor(host: String): String? {
        // Connect results are ignored; each attempt only makes the kernel resolve the neighbour so
        // the ARP row exists before it is read.
        for (port in listOf(3000, 3001, 8001, 9100)) {
            runCatching {
                Socket().use { it.connect(InetSocketAddress(host, port), 400) }
            }
        }
        return runCatching {
            // The first line of /proc/net/arp is a header; column 0 is the IP and column 3 the
            // hardware address.
            File("/proc/net/arp").readText().lineSequence().drop(1).forEach { line ->
                val cols = line.trim().split(Regex("\\s+"))
                if (cols.size > 3 && cols[0] == host) {
                    val mac = cols[3]
                    // An all-zero MAC marks an incomplete ARP entry, so the scan keeps looking
                    // instead of returning it.
                    if (mac != "00:00:00:00:00:00") return mac
                }
            }
            null
        }.getOrNull()
    }

    /** Broadcast the magic packet to the subnet broadcast and the global
     *  broadcast address on UDP 9/7. */
    fun send(host: String, mac: String): Boolean {
        val macBytes = parseMac(mac) ?: return false
        val packet = ByteArray(6 + 16 * macBytes.size).also { p ->
            repeat(6) { p[it] = 0xFF.toByte() }
            // Sixteen copies of the MAC follow the six 0xFF bytes; for a 6-byte MAC that is 6 +
            // 16*6 = 102 bytes, copy i starting at offset 6 + 6*i.
            repeat(16) { i -> System.arraycopy(macBytes, 0, p, 6 + macBytes.size * i, macBytes.size) }
        }
        val broadcasts = mutableSetOf(broadcastAddress)
        host.split(".").let { if (it.size == 4) broadcasts.add("${it[0]}.${it[1]}.${it[2]}.255") }
        return runCatching {
            DatagramSocket().use { sock ->
                sock.broadcast = true
                for (addr in broadcasts) {
                    val dest = InetAddress.getByName(addr)
                    for (port in listOf(9, 7)) {
                        sock.send(DatagramPacket(packet, packet.size, dest, port))
                    }
                }
            }
            true
        }.getOrDefault(false)
    }
}
