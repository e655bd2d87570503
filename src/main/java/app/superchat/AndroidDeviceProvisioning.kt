/*
 * Offers URL-safe, unpadded, single-line Base64, and lowercase hex SHA-256 over fields joined by
 * NUL, so ("ab","c") and ("a","bc") hash differently.
 */
package app.superchat

import android.util.Base64
import java.security.MessageDigest

internal fun encoded(value: ByteArray): String =
    Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

internal fun sha256(vararg fields: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(fields.joinToString("\u0000").encodeToByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
