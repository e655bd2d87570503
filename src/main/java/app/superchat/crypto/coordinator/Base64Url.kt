/*
 * Converts MLS bytes to and from the unpadded URL-safe Base64 text the control API carries.
 */
package app.superchat.crypto.coordinator

import java.util.Base64

/** URL-safe Base64 without padding, as the control API carries MLS bytes. */
internal object Base64Url {
    fun encode(value: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(value)

    /**
     * Throws IllegalArgumentException on characters outside the URL-safe alphabet.
     */
    fun decode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)
}
