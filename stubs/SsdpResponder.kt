/*
 * Stand-in for a TV on the LAN that answers SSDP (a device, so not rebuilt): it answers an M-SEARCH
 * on UDP 127.0.0.1:[port] with a Roku-style reply whose LOCATION points at a description XML that it
 * serves over HTTP on loopback, carrying the friendlyName and modelName that its caller chooses.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class SsdpResponder(friendlyName: String, modelName: String, port: Int = 1900) : Closeable {

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>" +
                "<friendlyName>$friendlyName</friendlyName><modelName>$modelName</modelName></device></root>")
                .toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    private val udp = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress("127.0.0.1", port))
    }

    init {
        thread(isDaemon = true, name = "ssdp-stand-in") {
            val buf = ByteArray(2048)
            while (!udp.isClosed) {
                val request = DatagramPacket(buf, buf.size)
                try { udp.receive(request) } catch (_: IOException) { break }
                val text = String(request.data, 0, request.length)
                if (!text.startsWith("M-SEARCH") || ("ssdp:all" !in text && "roku:ecp" !in text)) continue
                val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=3600\r\nST: roku:ecp\r\n" +
                    "USN: uuid:roku:ecp:STANDIN0001\r\nLOCATION: http://127.0.0.1:${http.address.port}/\r\n" +
                    "SERVER: Roku/9.3.0 UPnP/1.0 Roku/9.3.0\r\n\r\n").toByteArray()
                udp.send(DatagramPacket(reply, reply.size, request.socketAddress))
            }
        }
    }

    override fun close() {
        udp.close()
        http.stop(0)
    }
}
