package com.weltavel.pccontroller.tv

/**
 * Keys for the saved TV's stored settings; renaming one loses previously saved values.
 */
private const val PREF_HOST = "host"
private const val PREF_NAME = "name"
private const val PREF_PROTOCOL = "protocol"
private const val PREF_ID = "id"
private const val PREF_PSK = "psk"
