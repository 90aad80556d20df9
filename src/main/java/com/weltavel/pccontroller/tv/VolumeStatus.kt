package com.weltavel.pccontroller.tv

/** Current absolute volume + mute, from [TvExtendedClient.volumeStatus]. */
data class VolumeStatus(val volume: Int, val muted: Boolean)
