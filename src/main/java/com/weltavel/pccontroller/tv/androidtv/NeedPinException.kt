package com.weltavel.pccontroller.tv.androidtv

/**
 * Thrown when the TV shows a pairing code that has to be entered before the
 * connection can continue.
 */
class NeedPinException(
    message: String = "NEED_PIN: Look at the TV and enter the 6-character code",
) : IllegalStateException(message)
