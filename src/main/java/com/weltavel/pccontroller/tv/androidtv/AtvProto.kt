package com.weltavel.pccontroller.tv.androidtv

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey

/**
 * Hand-rolled protobuf wire encoding for the Android TV remote v2 pairing and remote messages.
 *
 * Only the messages needed for pairing, keys, text input, app links and ping are built here.
 * When parsing, fields we don't understand are skipped.
 */
object AtvProto {

    // ── framing: a varint length prefix, then that many bytes ───────────────────────────────────

    fun writeDelimited(out: OutputStream, payload: ByteArray) {
        writeRawVarint(out, payload.size)
        out.write(payload)
        // Each frame is flushed at once, so the peer receives it without waiting for more writes.
        out.flush()
    }

    /** Returns the next payload, or null at end-of-stream or when the length is out of range. */
    fun readDelimited(inp: InputStream, maxBytes: Int = 1_000_000): ByteArray? {
        val len = readRawVarint(inp) ?: return null
        // This rejects oversized lengths before anything is allocated, so a bad prefix cannot
        // force a huge buffer.
        if (len < 0 || len > maxBytes) return null
        val buf = ByteArray(len)
        var got = 0
        while (got < len) {
            // read may return fewer bytes than asked for, so the loop repeats until the whole
            // frame is in.
            val n = inp.read(buf, got, len - got)
            // A stream that ends mid-frame drops the partial payload.
            if (n < 0) return null
            got += n
        }
        return buf
    }

    // ── pairing messages ────────────────────────────────────────────────────────────────────────

    const val STATUS_OK = 200

    // Shared preamble: protocol_version=2 (field 1) + status (field 2).
    private fun pairPreamble(out: ByteArrayOutputStream, status: Int) {
        writeVarint(out, 1, 2)
        writeVarint(out, 2, status.toLong())
    }

    fun pairingRequest(clientName: String): ByteArray {
        val body = ByteArrayOutputStream().apply {
            writeString(this, 1, "atvremote") // service_name
            writeString(this, 2, clientName)  // client_name
        }.toByteArray()
        // Every pairing message is the version and status preamble followed by one nested body.
        // The field number of that body marks the message type.
        return ByteArrayOutputStream().apply { pairPreamble(this, STATUS_OK); writeBytes(this, 10, body) }.toByteArray()
    }

    fun pairingOptions(): ByteArray {
        // Pairing options and configuration must carry the same encoding, with type 3 and a symbol
        // length of 6.
        val enc = ByteArrayOutputStream().apply { writeVarint(this, 1, 3); writeVarint(this, 2, 6) } // HEXADECIMAL, 6
        val body = ByteArrayOutputStream().apply {
            writeBytes(this, 1, enc.toByteArray()) // one input_encoding
            writeVarint(this, 3, 1)                 // field 3 = 1
        }.toByteArray()
        return ByteArrayOutputStream().apply { pairPreamble(this, STATUS_OK); writeBytes(this, 20, body) }.toByteArray()
    }

    fun pairingConfiguration(): ByteArray {
        val enc = ByteArrayOutputStream().apply { writeVarint(this, 1, 3); writeVarint(this, 2, 6) } // HEXADECIMAL, 6
        val body = ByteArrayOutputStream().apply {
            writeBytes(this, 1, enc.toByteArray()) // input_encoding
            writeVarint(this, 2, 1)                 // role = INPUT
        }.toByteArray()
        return ByteArrayOutputStream().apply { pairPreamble(this, STATUS_OK); writeBytes(this, 30, body) }.toByteArray()
    }

    fun pairingSecret(digest: ByteArray): ByteArray {
        val body = ByteArrayOutputStream().apply { writeBytes(this, 1, digest) }.toByteArray() // field 1 = bytes
        return ByteArrayOutputStream().apply { pairPreamble(this, STATUS_OK); writeBytes(this, 40, body) }.toByteArray()
    }

    /** Which pairing message the TV sent. null if the status field is missing. */
    fun pairingKind(payload: ByteArray): Int? {
        val f = parse(payload)
        val status = f.varints[2]?.toInt() ?: return null
        // Negating keeps a failed status apart from the positive field numbers and from 0.
        // Example: status 400 returns -400.
        if (status != STATUS_OK) return -status // a non-OK status, returned negated
        // The order of the checks decides the result when more than one of these fields is
        // present.
        return when {
            f.blobs.containsKey(11) -> 11 // PairingRequestAck
            f.blobs.containsKey(20) -> 20 // PairingOption
            f.blobs.containsKey(31) -> 31 // PairingConfigurationAck
            f.blobs.containsKey(41) -> 41 // PairingSecretAck
            else -> 0
        }
    }

    /** The PIN-derived secret both sides must agree on. First byte doubles as the PIN checksum. */
    fun poloSecret(clientCert: X509Certificate, serverCert: X509Certificate, pinHex: String): ByteArray {
        val code = pinHex.trim().uppercase()
        // This check runs after trim and uppercase, so surrounding spaces and lowercase hex are
        // accepted. Non-hex characters still fail later in toInt(16) with NumberFormatException.
        require(code.length == 6) { "PIN must be 6 characters" }
        // The casts throw ClassCastException when either certificate does not carry an RSA key.
        val cc = clientCert.publicKey as RSAPublicKey
        val sc = serverCert.publicKey as RSAPublicKey

        val md = MessageDigest.getInstance("SHA-256")
        // SHA-256 over each cert's modulus || exponent, client first, then the hex PIN tail.
        md.update(modulusBytes(cc.modulus))
        md.update(exponentBytes(cc.publicExponent))
        md.update(modulusBytes(sc.modulus))
        md.update(exponentBytes(sc.publicExponent))
        // Only the last four PIN characters are hashed, as two bytes. Example: PIN "A1B2C3" hashes
        // bytes 0xB2, 0xC3, and "A1" is the checksum.
        md.update(code.substring(2).chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        val digest = md.digest()

        // The first PIN byte must equal digest[0]. That lets a mistyped PIN be rejected locally
        // before any secret is sent to the TV.
        val firstByte = code.substring(0, 2).toInt(16)
        if ((digest[0].toInt() and 0xFF) != firstByte) {
            throw IllegalStateException("Wrong code — the first two characters must match the TV")
        }
        return digest
    }

    // The modulus as unsigned big-endian bytes, built from its hex form (no sign byte added).
    fun modulusBytes(n: BigInteger): ByteArray = hexToBytes(n.toString(16))

    fun exponentBytes(n: BigInteger): ByteArray {
        // A "0" goes in front of the hex, and one more when that leaves an odd length, so an
        // exponent with an even number of hex digits gains a zero byte in front. Example: 65537 is
        // hex "10001", becomes "010001", giving 01 00 01.
        var h = "0" + n.toString(16)
        if (h.length % 2 == 1) h = "0$h"
        return hexToBytes(h)
    }

    private fun hexToBytes(hex: String): ByteArray {
        // A leading zero is added so that an odd-length hex string keeps its low nibble in the
        // last byte. Example: "abc" becomes 0x0a 0xbc.
        val clean = if (hex.length % 2 == 1) "0$hex" else hex
        return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    // ── remote messages ─────────────────────────────────────────────────────────────────────────

    const val FEATURES = 611 // feature bit mask announced to the TV

    /** RemoteKeyInject (field 10). keyCode is the Android KeyEvent id. */
    fun remoteKey(keyCode: Int, direction: Int): ByteArray {
        val body = ByteArrayOutputStream().apply {
            writeVarint(this, 1, keyCode.toLong())
            writeVarint(this, 2, direction.toLong())
        }.toByteArray()
        // The key event is wrapped as field 10 of the outer remote message, with nothing else
        // added.
        return ByteArrayOutputStream().apply { writeBytes(this, 10, body) }.toByteArray()
    }

    /** RemotePingResponse (field 9) — echoes the TV's ping value. */
    fun remotePingResponse(val1: Long): ByteArray {
        val body = ByteArrayOutputStream().apply { writeVarint(this, 1, val1) }.toByteArray() // RemotePingResponse.val1
        return ByteArrayOutputStream().apply { writeBytes(this, 9, body) }.toByteArray()
    }

    /** RemoteSetActive (field 2) — announces the active feature set. */
    fun remoteSetActive(features: Int = FEATURES): ByteArray {
        val body = ByteArrayOutputStream().apply { writeVarint(this, 1, features.toLong()) }.toByteArray() // active (field 1)
        return ByteArrayOutputStream().apply { writeBytes(this, 2, body) }.toByteArray() // RemoteSetActive (field 2)
    }

    /** RemoteConfigure (field 1) — announces the client's features and device info. */
    fun remoteConfigure(features: Int = FEATURES): ByteArray {
        val info = ByteArrayOutputStream().apply {
            writeVarint(this, 3, 1)            // app_type
            writeString(this, 4, "1")          // app_version
            writeString(this, 5, "atvremote")
            writeString(this, 6, "1.0.0")
        }.toByteArray()
        val body = ByteArrayOutputStream().apply {
            writeVarint(this, 1, features.toLong()) // features
            writeBytes(this, 2, info)
        }.toByteArray()
        return ByteArrayOutputStream().apply { writeBytes(this, 1, body) }.toByteArray() // RemoteConfigure (field 1)
    }

    /** RemoteDeepLink (field 90) — opens an app link. */
    fun remoteLaunch(appLink: String): ByteArray {
        val body = ByteArrayOutputStream().apply { writeString(this, 1, appLink) }.toByteArray() // app_link (field 1)
        return ByteArrayOutputStream().apply { writeBytes(this, 90, body) }.toByteArray()
    }

    /** RemoteImeBatchEdit (field 21) — insert the given text into whatever field has focus on the TV.
     *  Replays the counters from the current RemoteImeShowRequest so the TV accepts the edit. */
    fun remoteImeInsert(text: String, imeCounter: Int, fieldCounter: Int): ByteArray {
        val ti = ByteArrayOutputStream().apply {
            // start and end both point at the last character index. Empty text gives 0 rather than
            // -1, because a negative value would encode as a ten-byte varint.
            val max = (text.length - 1).coerceAtLeast(0)
            writeVarint(this, 1, max.toLong())       // start
            writeVarint(this, 2, max.toLong())       // end
            writeString(this, 3, text)               // value
        }.toByteArray()
        // RemoteEditInfo: insert = 1, text_field_status = 2
        val editInfo = ByteArrayOutputStream().apply { writeVarint(this, 1, 1); writeBytes(this, 2, ti) }.toByteArray()
        val body = ByteArrayOutputStream().apply {
            writeVarint(this, 1, imeCounter.toLong())    // ime_counter
            writeVarint(this, 2, fieldCounter.toLong())  // field_counter
            writeBytes(this, 3, editInfo)
        }.toByteArray()
        return ByteArrayOutputStream().apply { writeBytes(this, 21, body) }.toByteArray() // ime_batch_edit
    }

    /** Only the remote messages we act on. Everything else is [RemoteIncoming.kind] = 0 and ignored. */
    data class RemoteIncoming(
        val kind: Int,          // RemoteMessage field number, 0 if unrecognised
        val pingVal1: Long? = null,
        val configureFeatures: Int? = null, // the TV's feature set, where known
        val volume: Int? = null,            // RemoteSetVolumeLevel only
        val volumeMax: Int? = null,
        val muted: Boolean? = null,
        val imeCounter: Int? = null,        // RemoteImeShowRequest counters (needed to address edits)
        val fieldCounter: Int? = null,
    )

    fun parseRemote(payload: ByteArray): RemoteIncoming {
        val f = parse(payload)
        /**
         * Only the first matching field wins, checked in this order. A payload with several of
         * these sub-messages reports only one of them.
         */
        return when {
            f.blobs.containsKey(1) -> { // RemoteConfigure
                val cfg = parse(f.blobs[1]!!)
                RemoteIncoming(1, configureFeatures = cfg.varints[1]?.toInt())
            }
            f.blobs.containsKey(2) -> RemoteIncoming(2)                                  // RemoteSetActive
            f.blobs.containsKey(8) -> // RemotePingRequest
                RemoteIncoming(8, pingVal1 = parse(f.blobs[8]!!).varints[1] ?: 0L)
            f.blobs.containsKey(21) -> { // RemoteImeShowRequest
                val req = parse(f.blobs[21]!!)        // ime_counter=1, field_counter=2
                RemoteIncoming(21, imeCounter = req.varints[1]?.toInt(), fieldCounter = req.varints[2]?.toInt())
            }
            f.blobs.containsKey(40) -> RemoteIncoming(40)
            f.blobs.containsKey(50) -> { // RemoteSetVolumeLevel
                val vl = parse(f.blobs[50]!!)
                RemoteIncoming(
                    kind = 50,
                    volume = vl.varints[7]?.toInt(),      // level
                    volumeMax = vl.varints[6]?.toInt(),   // maximum
                    muted = vl.varints[8]?.let { it != 0L },
                )
            }
            else -> RemoteIncoming(0)
        }
    }

    // ── minimal field parser: varints + length-delimited payloads keyed by field number ────────

    data class Fields(val varints: Map<Int, Long>, val blobs: Map<Int, ByteArray>)

    fun parse(data: ByteArray): Fields {
        val v = mutableMapOf<Int, Long>()
        val b = mutableMapOf<Int, ByteArray>()
        var i = 0
        while (i < data.size) {
            val tag = readVarintAt(data, i) ?: break
            i = tag.second
            // The top bits of the tag are the field number and the low three bits are the wire
            // type. Example: tag 0x52 is field 10, type 2.
            val field = (tag.first ushr 3).toInt()
            when ((tag.first and 7).toInt()) {
                // A repeated field keeps only its last value. The same holds for blobs.
                0 -> { val x = readVarintAt(data, i) ?: break; i = x.second; v[field] = x.first }
                2 -> {
                    val l = readVarintAt(data, i) ?: break
                    i = l.second
                    // toInt() can turn a huge length negative. The bounds check below would not
                    // catch that, and copyOfRange would then throw.
                    val len = l.first.toInt()
                    // A length that runs past the end stops parsing, and only the fields read so
                    // far are returned.
                    if (i + len > data.size) break
                    b[field] = data.copyOfRange(i, i + len)
                    i += len
                }
                // This skip is not bounds-checked. The loop condition just ends the parse when it
                // runs past the end.
                1 -> i += 8 // fixed64 — skip
                5 -> i += 4 // fixed32 — skip
                else -> break
            }
        }
        return Fields(v, b)
    }

    // ── raw wire helpers ────────────────────────────────────────────────────────────────────────

    private fun writeVarint(out: OutputStream, field: Int, value: Long) {
        writeRawVarint(out, (field shl 3).toLong()) // wire type 0
        writeRawVarint(out, value)
    }

    private fun writeString(out: ByteArrayOutputStream, field: Int, value: String) =
        writeBytes(out, field, value.toByteArray(Charsets.UTF_8))

    private fun writeBytes(out: ByteArrayOutputStream, field: Int, value: ByteArray) {
        writeRawVarint(out, ((field shl 3) or 2).toLong()) // wire type 2 = length-delimited
        writeRawVarint(out, value.size)
        out.write(value)
    }

    // Treat the int as unsigned 32-bit rather than sign-extending it.
    private fun writeRawVarint(out: OutputStream, value: Int) = writeRawVarint(out, value.toLong() and 0xFFFFFFFFL)

    private fun writeRawVarint(out: OutputStream, value: Long) {
        // unsigned LEB128: emit 7 bits at a time, high bit = continue
        var v = value
        while (true) {
            // The loop ends when only the low 7 bits are left. Because of ushr, negative longs
            // still finish, after ten bytes.
            if (v and 0x7FL.inv() == 0L) { out.write(v.toInt()); return }
            out.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
    }

    private fun readRawVarint(inp: InputStream): Int? {
        var result = 0
        var shift = 0
        // At most five bytes are read, because shift takes the values 0, 7, 14, 21 and 28. Bits
        // past 31 drop out of the Int shift, so a long length can come back negative.
        // readDelimited rejects that.
        while (shift < 32) {
            val b = inp.read()
            if (b < 0) return null
            result = result or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
        }
        // A fifth byte that still has the continue bit set is treated as malformed, and the result
        // is null.
        return null
    }

    private fun readVarintAt(data: ByteArray, start: Int): Pair<Long, Int>? {
        var result = 0L
        var shift = 0
        var i = start
        // A varint that is cut off returns null, and parse then stops at that point.
        while (i < data.size && shift < 64) {
            val b = data[i++].toInt()
            result = result or ((b and 0x7F).toLong() shl shift)
            if (b and 0x80 == 0) return result to i
            shift += 7
        }
        return null
    }
}
