/*
 * Stand-in for an Android TV on the LAN (a device, so not rebuilt). It listens on 127.0.0.1, pairing
 * on 6467 and the remote channel on 6466, over TLS with a self-signed RSA certificate made at its
 * start, and takes the client's certificate as it is. It is written from what the client sends and
 * expects, with its own varint and length-delimited framing, so that a fault in the client's
 * encoding shows. Its caller reads the shown code and what arrived, and sends volume, IME show
 * requests and pings, or drops the remote channel.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class StandInAndroidTv : Closeable {

    /** The code on the TV's screen, once pairing reached it. */
    @Volatile var shownCode: String? = null
        private set
    /** Key injects as (key code, direction). */
    val keys = CopyOnWriteArrayList<Pair<Int, Int>>()
    val links = CopyOnWriteArrayList<String>()
    /** IME inserts as (ime counter, field counter, text). */
    val texts = CopyOnWriteArrayList<Triple<Int, Int, String>>()
    val pingEchoes = CopyOnWriteArrayList<Long>()

    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val serverKey = keyPair.public as RSAPublicKey
    private val paired = ConcurrentHashMap.newKeySet<BigInteger>()
    @Volatile private var remote: SSLSocket? = null
    private val tls = SSLContext.getInstance("TLS").apply {
        val name = X500Name("CN=stand-in-tv")
        val now = System.currentTimeMillis()
        val cert = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(now - 86_400_000L), Date(now + 86_400_000L), name, serverKey)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)),
        )
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("tv", keyPair.private, CharArray(0), arrayOf(cert))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
        init(kmf.keyManagers, arrayOf(AcceptAny), null)
    }
    private val servers = listOf(listen(6467, ::pairing), listen(6466, ::remoteSession))

    fun sendVolume(level: Int, max: Int, muted: Boolean) =
        send(blob(50, varint(6, max.toLong()) + varint(7, level.toLong()) + varint(8, if (muted) 1 else 0)))

    fun sendImeShow(imeCounter: Int, fieldCounter: Int) =
        send(blob(21, varint(1, imeCounter.toLong()) + varint(2, fieldCounter.toLong())))

    fun ping(value: Long) = send(blob(8, varint(1, value)))

    fun drop() { remote?.close() }

    override fun close() {
        servers.forEach { it.close() }
        drop()
    }

    private fun send(payload: ByteArray) {
        val sock = remote ?: error("no remote session")
        synchronized(sock) { writeFrame(sock.outputStream, payload) }
    }

    private fun listen(port: Int, session: (SSLSocket, RSAPublicKey) -> Unit): SSLServerSocket {
        val server = tls.serverSocketFactory.createServerSocket() as SSLServerSocket
        server.reuseAddress = true
        server.needClientAuth = true
        server.bind(InetSocketAddress("127.0.0.1", port))
        thread(isDaemon = true, name = "stand-in-tv-$port") {
            while (!server.isClosed) {
                val sock = runCatching { server.accept() as SSLSocket }.getOrNull() ?: break
                thread(isDaemon = true) {
                    runCatching {
                        sock.startHandshake()
                        session(sock, sock.session.peerCertificates[0].publicKey as RSAPublicKey)
                    }
                    sock.close()
                }
            }
        }
        return server
    }

    private fun pairing(sock: SSLSocket, client: RSAPublicKey) {
        val inp = sock.inputStream
        val out = sock.outputStream
        val ok = varint(1, 2) + varint(2, 200)
        var expected: ByteArray? = null
        while (true) {
            val msg = fields(readFrame(inp) ?: return)
            when {
                10 in msg -> writeFrame(out, ok + blob(11, ByteArray(0)))
                20 in msg -> writeFrame(out, ok + blob(20, msg[20] as ByteArray))
                30 in msg -> {
                    val tail = ByteArray(2).also { SecureRandom().nextBytes(it) }
                    val sha = MessageDigest.getInstance("SHA-256")
                    for (n in listOf(client.modulus, client.publicExponent, serverKey.modulus, serverKey.publicExponent)) {
                        sha.update(n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray())
                    }
                    val digest = sha.digest(tail)
                    expected = digest
                    shownCode = (byteArrayOf(digest[0]) + tail).joinToString("") { "%02X".format(it.toInt() and 0xFF) }
                    writeFrame(out, ok + blob(31, ByteArray(0)))
                }
                40 in msg -> {
                    val secret = fields(msg[40] as ByteArray)[1] as? ByteArray
                    if (expected != null && secret != null && secret.contentEquals(expected)) {
                        paired.add(client.modulus)
                        writeFrame(out, ok + blob(41, ByteArray(0)))
                    } else {
                        writeFrame(out, varint(1, 2) + varint(2, 400))
                    }
                }
            }
        }
    }

    private fun remoteSession(sock: SSLSocket, client: RSAPublicKey) {
        // Pairings are held only in this object's memory, keyed by the client's RSA modulus, so
        // every new StandInAndroidTv asks for pairing again, unlike an Android TV, which keeps a
        // paired client across its restarts.
        if (client.modulus !in paired) return
        val inp = sock.inputStream
        val out = sock.outputStream
        writeFrame(out, blob(1, varint(1, 622) + blob(2, varint(3, 1))))
        if (1 !in fields(readFrame(inp) ?: return)) return
        writeFrame(out, blob(2, varint(1, 622)))
        if (2 !in fields(readFrame(inp) ?: return)) return
        remote = sock
        send(blob(40, varint(1, 1)))
        while (true) {
            val msg = fields(readFrame(inp) ?: return)
            (msg[10] as? ByteArray)?.let { val k = fields(it); keys += (k[1] as Long).toInt() to (k[2] as Long).toInt() }
            (msg[90] as? ByteArray)?.let { links += String(fields(it)[1] as ByteArray) }
            (msg[9] as? ByteArray)?.let { pingEchoes += fields(it)[1] as Long }
            (msg[21] as? ByteArray)?.let {
                val edit = fields(it)
                val text = fields(fields(edit[3] as ByteArray)[2] as ByteArray)[3] as ByteArray
                texts += Triple((edit[1] as Long).toInt(), (edit[2] as Long).toInt(), String(text))
            }
        }
    }

    private object AcceptAny : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    // ── framing: a varint length, then the message; a message is tagged varints and blobs ──────

    private fun rawVarint(value: Long): ByteArray = ByteArrayOutputStream().apply {
        var v = value
        while (v and 0x7FL.inv() != 0L) { write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
        write(v.toInt())
    }.toByteArray()

    private fun varint(field: Int, value: Long) = rawVarint((field shl 3).toLong()) + rawVarint(value)

    private fun blob(field: Int, value: ByteArray) = rawVarint(((field shl 3) or 2).toLong()) + rawVarint(value.size.toLong()) + value

    private fun writeFrame(out: OutputStream, payload: ByteArray) {
        out.write(rawVarint(payload.size.toLong()) + payload)
        out.flush()
    }

    private fun readVarint(inp: InputStream): Long? {
        var result = 0L
        var shift = 0
        while (true) {
            val b = inp.read()
            if (b < 0) return null
            result = result or ((b and 0x7F).toLong() shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
        }
    }

    private fun readFrame(inp: InputStream): ByteArray? {
        val len = readVarint(inp)?.toInt() ?: return null
        return inp.readNBytes(len).takeIf { it.size == len }
    }

    /** Field number to its value: a Long for a varint, a ByteArray for a blob. */
    private fun fields(msg: ByteArray): Map<Int, Any> {
        val inp = msg.inputStream()
        val out = mutableMapOf<Int, Any>()
        while (true) {
            val tag = readVarint(inp) ?: return out
            out[(tag ushr 3).toInt()] = when ((tag and 7).toInt()) {
                0 -> readVarint(inp) ?: return out
                2 -> readFrame(inp) ?: return out
                else -> return out
            }
        }
    }
}
