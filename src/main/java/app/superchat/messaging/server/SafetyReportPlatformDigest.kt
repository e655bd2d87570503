/*
 * Hashes bytes with SHA-256 and writes the 32-byte result as 64 lowercase hex characters.
 */
package app.superchat.messaging.server

import java.security.MessageDigest

/** SHA-256 digests rendered as lowercase hex. */
object SafetyReportPlatformDigest {
    private const val Hex = "0123456789abcdef"

    fun sha256(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value)
            .toHex()

    private fun ByteArray.toHex(): String {
        val result = StringBuilder(size * 2)
        for (byte in this) {
            // Masking turns a signed byte into 0 to 255; for example, byte -1 becomes 255 and is
            // written as ff.
            val unsigned = byte.toInt() and 0xff
            result.append(Hex[unsigned ushr 4])
            result.append(Hex[unsigned and 0x0f])
        }
        return result.toString()
    }
}
