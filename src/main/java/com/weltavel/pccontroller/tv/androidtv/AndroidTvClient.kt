package com.weltavel.pccontroller.tv.androidtv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.weltavel.pccontroller.tv.TvCapabilities
import com.weltavel.pccontroller.tv.TvClient
import com.weltavel.pccontroller.tv.TvExtendedClient
import com.weltavel.pccontroller.tv.TvProtocol
import com.weltavel.pccontroller.tv.VolumeStatus
import java.io.InputStream
import java.security.cert.X509Certificate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Google TV / Android TV via the Polo + Remote protocol (port 6466 remote
// channel, port 6467 pairing).
//
// PAIRING — connect() opens the pairing channel, drives it through
// options/configuration, and throws NeedPinException so the UI prompts for the
// code shown on the TV. finishPairing(pin) computes the Polo secret, sends it,
// and on success marks the host paired and opens the remote channel.
//
// REMOTE — a long-lived 6466 channel. The server sends RemoteConfigure, we echo
// it, answer its set-active request, and the channel is live once RemoteStart
// arrives. While open, server-initiated traffic is answered: pings, the
// IME-batch edit-info counters (used for text insert), and volume notifications.
// Key/app/text messages are written to the open channel under the socket's lock.
class AndroidTvClient(
    private val context: Context,
    override val host: String,
    override val deviceName: String = "Android TV",
    override val protocol: TvProtocol = TvProtocol.ANDROID_TV,
) : TvClient, TvExtendedClient {

    override val capabilities = TvCapabilities(false, true, true, false)

    private val prefs: SharedPreferences = context.getSharedPreferences("atv_remote", Context.MODE_PRIVATE)
    private val tag = "AndroidTvClient"

    private val live = AtomicBoolean(false)
    private var remoteSocket: SSLSocket? = null
    private val volume = AtomicReference<VolumeStatus?>(null)
    private val imeCounter = AtomicInteger(0)
    private val fieldCounter = AtomicInteger(0)
    private val readerThread = AtomicReference<Thread?>(null)
    /** Feature bitmask we echo in RemoteConfigure, then send as the active set. */
    private val activeFeatures = AtomicInteger(AtvProto.FEATURES)

    override var onSessionLost: (() -> Unit)? = null

    // The in-progress pairing channel awaiting a PIN.
    private var pairingSocket: SSLSocket? = null
    private var pairingSession: SSLSession? = null
    private val pairingLock = Any()   // guards pairingSocket and pairingSession across threads

    /**
     * Both must hold: live is set only by RemoteStart, and a socket that is no longer connected
     * means the session is gone even before the reader notices.
     */
    override val isLive: Boolean get() = live.get() && remoteSocket?.isConnected == true

    // --- TvClient -------------------------------------------------------------

    /** Ensure the REMOTE channel is open. If the host was never paired or the
     *  remote channel won't open, open the pairing channel and throw
     *  [NeedPinException] so the UI prompts for the code (which completes
     *  pairing via [finishPairing]). */
    override suspend fun connect(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            if (isLive) return@runCatching
            // A paired host whose remote channel won't open falls through to pairing again, so
            // stale pairing records recover by showing a new code.
            if (isPaired && openRemote()) return@runCatching   // previously paired host: remote channel opened
            // On success this leaves pairingSocket open with a long read timeout; the throw below
            // is the normal path, not a failure, and callers see it as a failed Result.
            startPairingUntilPin()             // leaves this op mid-handshake...
            throw NeedPinException()           // ...UI prompts; finishPairing(pin) completes it
        }
    }

    /** Finish pairing with the on-screen PIN on the IO dispatcher, then open
     *  the authorized remote channel. */
    suspend fun finishPairing(pin: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Both values are read under the lock because cancelPairing or disconnect on another
            // thread may clear them at any moment.
            val sock = synchronized(pairingLock) { pairingSocket } ?: error("Pairing expired — connect again and watch the TV for a new code")
            val session = synchronized(pairingLock) { pairingSession } ?: error("Pairing expired — connect again")
            val serverCert = peerCert(session)
            val secret = AtvProto.poloSecret(AtvCert.clientCertificate(context), serverCert, pin)
            AtvProto.writeDelimited(sock.outputStream, AtvProto.pairingSecret(secret))
            sock.soTimeout = 15_000
            val resp = AtvProto.readDelimited(sock.inputStream) ?: error("TV did not confirm the code")
            val status = AtvProto.pairingKind(resp)
            // The pairing channel is closed before the status is checked, so a rejected code
            // always needs a new connect() and a fresh code on the TV.
            closePairing()
            // 41 = secret acknowledged
            if (status != 41) error("TV rejected the code")
            // The host is remembered as paired before the remote channel opens, so a failed open
            // still lets the next connect() skip pairing and try 6466 directly.
            markPaired()
            if (!openRemote()) error("Paired, but the remote port did not open. Try Connect again.")
        }
    }

    /** Discard an in-progress pairing (e.g. PIN expired), releasing the socket. */
    fun cancelPairing() = closePairing()

    override suspend fun disconnect() {
        // Close both channels (unblocks any in-flight write/read),
        // stop the reader, clear state. Idempotent.
        live.set(false)
        closePairing()
        runCatching { remoteSocket?.close() }
        remoteSocket = null
        // Interrupting alone does not unblock a read; closing the socket above is what ends the
        // reader's blocking call.
        readerThread.getAndSet(null)?.interrupt()
    }

    /** Shared transport: fire a single key event for a named action. */
    override suspend fun sendAction(action: String, down: Boolean): Boolean {
        val code = AtvKeys.actionCode(action) ?: return false
        return sendKey(code, AtvKeys.direction(down))
    }

    /** Shared transport: fire a single key event from a W3C key code. */
    override suspend fun sendKeyCode(code: String, down: Boolean): Boolean {
        val keycode = AtvKeys.domCode(code) ?: return false
        return sendKey(keycode, AtvKeys.direction(down))
    }

    override suspend fun launchApp(appId: String): Boolean {
        val sock = remoteSocket ?: return false
        if (!live.get()) return false
        return try {
            synchronized(sock) { AtvProto.writeDelimited(sock.outputStream, AtvProto.remoteLaunch(appId)) }
            true
        } catch (_: Throwable) { false }
    }

    override suspend fun insertText(text: String): Boolean {
        if (text.isEmpty()) return false
        val sock = remoteSocket ?: return false
        return try {
            // The counters are whatever the last IME batch edit from the TV carried, or 0 if none
            // arrived yet; they are read before taking the socket lock, so a batch edit arriving
            // in between is not reflected.
            val counters = imeCounter.get()
            val field = fieldCounter.get()
            synchronized(sock) {
                AtvProto.writeDelimited(sock.outputStream, AtvProto.remoteImeInsert(text, counters, field))
            }
            true
        } catch (_: Throwable) { false }
    }

    override suspend fun volumeStatus(): VolumeStatus? = volume.get()

    // --- remote channel plumbing ---------------------------------------------

    private fun sendKey(keyCode: Int, direction: Int): Boolean {
        val sock = remoteSocket ?: return false
        if (!live.get()) return false
        return try {
            synchronized(sock) { AtvProto.writeDelimited(sock.outputStream, AtvProto.remoteKey(keyCode, direction)) }
            true
        } catch (_: Throwable) { false }   // dead socket — the reader cleans up and reports the lost session
    }

    /**
     * Open the pairing channel (6467) and drive it through options/config until
     * the TV displays a code. Leaves the channel open in [pairingSocket] for
     * [finishPairing]. Throws if the TV won't start pairing.
     */
    private fun startPairingUntilPin() {
        // Any earlier pending pairing is dropped so only one pairing channel is ever held.
        closePairing()
        val sock = AtvCert.open(context, host, 6467, PAIR_CONNECT_MS)
        try {
            val o = sock.outputStream; val inp = sock.inputStream
            AtvProto.writeDelimited(o, AtvProto.pairingRequest("Pc Controller"))
            expectPairing(inp, 11, "TV did not start pairing — same Wi‑Fi, and Android TV Remote Service not disabled")
            AtvProto.writeDelimited(o, AtvProto.pairingOptions())
            expectPairing(inp, 20, "TV pairing options failed")
            AtvProto.writeDelimited(o, AtvProto.pairingConfiguration())
            expectPairing(inp, 31, "TV did not show a code — stay on the Home screen and retry")
            // Hold the channel while the user reads the code off the TV.
            sock.soTimeout = PIN_TIMEOUT_MS
            // The session is captured now because finishPairing needs the TV's certificate to
            // compute the secret after the user types the code.
            synchronized(pairingLock) { pairingSocket = sock; pairingSession = sock.session }
        } catch (e: Exception) {
            runCatching { sock.close() }
            throw e
        }
    }

    private fun expectPairing(inp: InputStream, expected: Int, fail: String) {
        val m = AtvProto.readDelimited(inp) ?: error(fail)
        val status = AtvProto.pairingKind(m) ?: error(fail)
        // A negative kind is treated as an error reported by the TV, and its magnitude is shown in
        // the message.
        if (status < 0) error("$fail (status ${-status})")   // negative kind carries the TV's error status
        if (status != expected) error(fail)
    }

    /** Open + arm the REMOTE channel (6466). The server sends RemoteConfigure,
     *  we echo our feature set; it asks for set-active, we answer; the channel
     *  is live once RemoteStart arrives. Returns false on any failure. */
    private fun openRemote(): Boolean {
        val opened = CountDownLatch(1)
        val sock = try {
            AtvCert.open(context, host, 6466, REMOTE_CONNECT_MS)
        } catch (e: Exception) {
            Log.i(tag, "remote 6466: ${e.message}"); return false
        }
        // A read timeout ends the reader loop, so the TV must send something, such as a ping,
        // within this window or the session is dropped.
        sock.soTimeout = REMOTE_READ_TIMEOUT_MS
        // Set before the reader starts so its cleanup can compare against this exact socket.
        remoteSocket = sock

        val reader = Thread({
            try {
                val inp = sock.inputStream
                while (!Thread.currentThread().isInterrupted && sock.isConnected) {
                    val msg = AtvProto.readDelimited(inp) ?: break   // EOF / timeout
                    val req = AtvProto.parseRemote(msg)
                    when (req.kind) {
                        1 -> {                                        // RemoteConfigure: echo our config
                            // A missing feature set falls back to FEATURES, then is masked with
                            // FEATURES, so the echoed set never holds bits outside that mask,
                            // e.g. 0x7FF becomes 0x263.
                            val active = (req.configureFeatures ?: AtvProto.FEATURES) and AtvProto.FEATURES
                            activeFeatures.set(active)
                            // Every write on this channel locks the socket itself, so replies from
                            // the reader never interleave bytes with key, app or text messages
                            // from callers.
                            synchronized(sock) {
                                AtvProto.writeDelimited(sock.outputStream, AtvProto.remoteConfigure(active))
                            }
                        }
                        2 ->                                          // RemoteSetActive: send our active set
                            synchronized(sock) {
                                AtvProto.writeDelimited(sock.outputStream, AtvProto.remoteSetActive(activeFeatures.get()))
                            }
                        8 ->                                          // ping request
                            synchronized(sock) {
                                AtvProto.writeDelimited(sock.outputStream, AtvProto.remotePingResponse(req.pingVal1 ?: 0L))
                            }
                        21 -> {                                       // IME batch edit: counters for text insert
                            req.imeCounter?.let { imeCounter.set(it) }
                            req.fieldCounter?.let { fieldCounter.set(it) }
                        }
                        40 -> {                                       // RemoteStart: channel is usable
                            live.set(true)
                            opened.countDown()
                        }
                        50 -> {                                       // volume level info
                            // The maximum is forced to at least 1 so the division never hits zero;
                            // e.g. level 7 of max 15 gives 46 percent, and the result is clamped
                            // to 0..100.
                            val max = (req.volumeMax ?: 100).coerceAtLeast(1)
                            val level = req.volume ?: 0
                            volume.set(VolumeStatus((level * 100f / max).toInt().coerceIn(0, 100), req.muted == true))
                        }
                        else -> { /* other messages — observe only */ }
                    }
                }
            } catch (e: Exception) {
                Log.i(tag, "remote read: ${e.message}")
            } finally {
                // getAndSet makes the lost-session callback fire at most once per channel, and
                // only if RemoteStart had arrived; a channel that never went live reports failure
                // through openRemote's false instead.
                val wasLive = live.getAndSet(false)
                runCatching { sock.close() }
                // The identity check keeps a reader that ends late from clearing a newer socket
                // installed by a later openRemote.
                if (remoteSocket === sock) remoteSocket = null
                if (wasLive) onSessionLost?.invoke()
                // Counting down here lets openRemote return as soon as the reader dies instead of
                // waiting the full open timeout; live is false by then, so the wait yields false.
                opened.countDown()                     // unblock openRemote on open failure
            }
        }, "atv-remote-$host").apply { isDaemon = true }
        readerThread.set(reader)
        reader.start()

        // Wait for live, or the reader to die (which counts down opened).
        return if (opened.await(REMOTE_OPEN_WAIT_S.toLong(), TimeUnit.SECONDS) && live.get()) {
            true
        } else {
            live.set(false)
            runCatching { sock.close() }
            if (remoteSocket === sock) remoteSocket = null
            false
        }
    }

    private fun closePairing() {
        synchronized(pairingLock) {
            runCatching { pairingSocket?.close() }
            pairingSocket = null; pairingSession = null
        }
    }

    // Hosts that completed pairing before are remembered in prefs.
    private val isPaired: Boolean get() = prefs.getStringSet(PAIRED, emptySet())?.contains(host) == true
    private fun markPaired() {
        // The set returned by prefs is copied before adding, since it must not be modified in
        // place.
        val set = prefs.getStringSet(PAIRED, emptySet())?.toMutableSet() ?: mutableSetOf()
        set.add(host)
        prefs.edit().putStringSet(PAIRED, set).apply()
    }

    private fun peerCert(session: SSLSession): X509Certificate {
        val certs = session.peerCertificates
        // Only the first certificate, the TV's own leaf, is used for the secret.
        if (certs.isNullOrEmpty()) error("TV did not send a certificate")
        return certs[0] as X509Certificate
    }

    companion object {
        // Prefs key for the set of hosts paired before.
        private const val PAIRED = "paired_hosts"
        private const val PAIR_CONNECT_MS = 12_000
        private const val REMOTE_CONNECT_MS = 8_000
        private const val PIN_TIMEOUT_MS = 120_000   // user reads the code off the TV
        private const val REMOTE_READ_TIMEOUT_MS = 20_000
        private const val REMOTE_OPEN_WAIT_S = 10
    }
}
