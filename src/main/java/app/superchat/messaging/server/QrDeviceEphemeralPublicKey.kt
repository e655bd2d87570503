/*
 * Wraps a key string that matched QrLinkP256PublicKey. The private constructor leaves parse as the
 * only way in, which returns null on mismatch. Equality compares the string.
 */
package app.superchat.messaging.server

class QrDeviceEphemeralPublicKey private constructor(val base64Url: String) {
    override fun equals(other: Any?): Boolean =
        other is QrDeviceEphemeralPublicKey && base64Url == other.base64Url

    override fun hashCode(): Int = base64Url.hashCode()

    companion object {
        fun parse(value: String): QrDeviceEphemeralPublicKey? {
            if (!QrLinkP256PublicKey.matches(value)) return null
            return QrDeviceEphemeralPublicKey(value)
        }
    }
}
