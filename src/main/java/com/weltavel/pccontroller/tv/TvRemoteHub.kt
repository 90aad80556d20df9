package com.weltavel.pccontroller.tv

import android.content.Context
import com.weltavel.pccontroller.tv.androidtv.AndroidTvClient

/**
 * Keys for the saved TV's stored settings; renaming one loses previously saved values.
 */
private const val PREF_HOST = "host"
private const val PREF_NAME = "name"
private const val PREF_PROTOCOL = "protocol"
private const val PREF_ID = "id"
private const val PREF_PSK = "psk"

/** Remembers the chosen TV and hands out the client for it. */
class TvRemoteHub(private val context: Context) {

    private val prefs = context.getSharedPreferences("tv_remote", Context.MODE_PRIVATE)
    private var current: Pair<DiscoveredTv, TvClient>? = null

    /** Stores [tv] under its sanitized host; false, and nothing stored, when no host can be had. */
    fun save(tv: DiscoveredTv, psk: String = ""): Boolean {
        val host = TvHost.sanitize(tv.host) ?: return false
        prefs.edit()
            .putString(PREF_HOST, host)
            .putString(PREF_NAME, tv.name)
            .putString(PREF_PROTOCOL, tv.protocol.name)
            .putString(PREF_ID, tv.id)
            .putString(PREF_PSK, psk)
            .apply()
        return true
    }

    fun saved(): DiscoveredTv? {
        val host = prefs.getString(PREF_HOST, null) ?: return null
        val protocol = TvProtocol.valueOf(prefs.getString(PREF_PROTOCOL, null) ?: return null)
        return DiscoveredTv(prefs.getString(PREF_ID, "").orEmpty(), prefs.getString(PREF_NAME, host) ?: host, host, protocol)
    }

    /** The pre-shared key that a BRAVIA set asks for. */
    fun psk(): String = prefs.getString(PREF_PSK, "").orEmpty()

    /** The backend for the saved TV, the same one while that TV stays saved; null without one. */
    @Synchronized
    fun client(): TvClient? {
        val tv = saved() ?: return null
        current?.let { (forTv, client) -> if (forTv == tv) return client }
        val client: TvClient = when (tv.protocol) {
            TvProtocol.ANDROID_TV -> AndroidTvClient(context, tv.host, tv.name)
            else -> return null
        }
        current = tv to client
        return client
    }
}
