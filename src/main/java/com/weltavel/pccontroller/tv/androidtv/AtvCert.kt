/*
 * Gives the client one lasting TLS identity towards the TV and opens client-authenticated TLS
 * sockets with it. identity loads the RSA key and certificate from preferences, or creates and
 * stores them once. open builds a fresh PKCS12 keystore and SSLContext around that identity on
 * every call and accepts any server certificate. Because identity is synchronized and stores with
 * commit, concurrent first calls end up with a single key pair instead of each storing its own.
 */
package com.weltavel.pccontroller.tv.androidtv

import android.content.Context
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The client's identity towards the TV: one RSA key and self-signed certificate, made on first use
 * and kept in the "atv_remote" preferences, so the TV sees the same certificate on every channel
 * and after every restart.
 */
object AtvCert {

    private const val PREF_KEY = "client_key"
    private const val PREF_CERT = "client_cert"

    /**
     * Returns the certificate that open presents, so its public key is the one the TV sees in the
     * handshake.
     */
    fun clientCertificate(context: Context): X509Certificate = identity(context).second

    /** A TLS socket to host:port, handshake done, presenting the client certificate. */
    fun open(context: Context, host: String, port: Int, timeoutMs: Int): SSLSocket {
        val (key, cert) = identity(context)
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            // The empty password here must match the one given to the KeyManagerFactory init, or
            // the key cannot be read back.
            setKeyEntry("client", key, CharArray(0), arrayOf(cert))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, arrayOf(AcceptTvCert), null) }
        val plain = Socket()
        try {
            // The plain socket is connected first so the connect timeout applies; createSocket
            // with autoClose true then makes closing the TLS socket close this one too.
            plain.connect(InetSocketAddress(host, port), timeoutMs)
            // This timeout also bounds the TLS handshake and every later read on the returned
            // socket.
            plain.soTimeout = timeoutMs
            val sock = tls.socketFactory.createSocket(plain, host, port, true) as SSLSocket
            sock.startHandshake()
            return sock
        } catch (e: Exception) {
            // On a connect or handshake failure the caller gets no socket to close, so it is
            // closed here and the original exception is rethrown.
            runCatching { plain.close() }
            throw e
        }
    }

    @Synchronized
    private fun identity(context: Context): Pair<PrivateKey, X509Certificate> {
        val prefs = context.getSharedPreferences("atv_remote", Context.MODE_PRIVATE)
        val b64 = Base64.getDecoder()
        val storedKey = prefs.getString(PREF_KEY, null)
        val storedCert = prefs.getString(PREF_CERT, null)
        // Both entries must be present; if only one is, a new identity is generated and overwrites
        // both.
        if (storedKey != null && storedCert != null) {
            // Stored text that no longer decodes or parses throws to the caller; nothing in this
            // path regenerates it.
            val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(b64.decode(storedKey)))
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(b64.decode(storedCert).inputStream()) as X509Certificate
            return key to cert
        }
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=atvremote")
        val now = System.currentTimeMillis()
        // The serial is the creation time in milliseconds. Validity runs from one day before
        // creation to 10 × 365 days after it, with leap days ignored. Subject and issuer are the
        // same name.
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), Date(now - 86_400_000L), Date(now + 10 * 365 * 86_400_000L), name, pair.public,
        ).build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private))
        val cert = JcaX509CertificateConverter().getCertificate(holder)
        val b64e = Base64.getEncoder()
        // commit writes synchronously, so once this returns, the next call on any thread loads
        // this same pair.
        prefs.edit()
            .putString(PREF_KEY, b64e.encodeToString(pair.private.encoded))
            .putString(PREF_CERT, b64e.encodeToString(cert.encoded))
            .commit()
        return pair.private to cert
    }

    /** The TV's certificate is self-signed; the pairing code is what binds it, so it is taken as it is. */
    private object AcceptTvCert : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
