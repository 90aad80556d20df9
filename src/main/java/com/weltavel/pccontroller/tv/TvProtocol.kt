package com.weltavel.pccontroller.tv

/** Supported TV control protocols. */
enum class TvProtocol { ROKU, SAMSUNG, LG, BRAVIA, ANDROID_TV, FIRE_TV, BLUETOOTH_HID }
