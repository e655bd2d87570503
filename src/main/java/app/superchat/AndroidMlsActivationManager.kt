package app.superchat

import android.util.Base64

/**
 * Decodes URL-safe Base64 ("-" and "_") with no padding and no line breaks.
 */
private fun String.decoded(): ByteArray =
    Base64.decode(this, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
