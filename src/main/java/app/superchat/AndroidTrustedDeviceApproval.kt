/*
 * Checks incoming trusted-device login-approval push payloads and seals approval state into a
 * versioned AES-GCM byte envelope. The push parser accepts only an exact payload shape and returns
 * null for anything else. The envelope written here is the one that
 * AndroidTrustedDeviceApprovalStateStore.load unpacks and decrypts.
 */
package app.superchat

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal fun parseTrustedDeviceAuthPushEnvelope(
    data: Map<String, String>,
): TrustedDeviceAuthPushEnvelope? {
    // The key set must match exactly, so a payload with any missing or extra field gives null.
    if (data.keys != TrustedDeviceAuthPushKeys) return null
    if (data["version"] != "1" || data["type"] != TrustedDeviceAuthPushType) return null
    // An id such as "abc" fails the pattern because it has fewer than eight characters, and the
    // whole envelope is rejected.
    val eventId = data["eventId"]?.takeIf { TrustedDeviceAuthEventId.matches(it) } ?: return null
    return TrustedDeviceAuthPushEnvelope(eventId)
}

internal fun encryptTrustedDeviceState(
    plaintext: ByteArray,
    key: SecretKey,
    fixedIvForTest: ByteArray? = null,
): ByteArray {
    require(plaintext.isNotEmpty()) { "trusted_device_state_empty" }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    if (fixedIvForTest == null) {
        // With no IV supplied, the cipher picks a random IV, which is read back from cipher.iv
        // below.
        cipher.init(Cipher.ENCRYPT_MODE, key)
    } else {
        require(fixedIvForTest.size in 12..32) { "trusted_device_state_iv_invalid" }
        cipher.init(
            Cipher.ENCRYPT_MODE,
            key,
            GCMParameterSpec(128, fixedIvForTest),
        )
    }
    // The state store feeds the same associated data on decryption, and any mismatch makes the tag
    // check fail.
    cipher.updateAAD("app.superchat/trusted-device-approval/v1".toByteArray(StandardCharsets.US_ASCII))
    val ciphertext = cipher.doFinal(plaintext)
    val iv = cipher.iv
    // The GCM output carries a 16-byte tag, so a 100-byte plaintext with a 12-byte IV gives a 2 +
    // 12 + 116 = 130-byte envelope.
    require(iv.size in 12..32 && ciphertext.isNotEmpty()) { "trusted_device_state_cipher_invalid" }
    // Envelope layout: version byte, IV length byte, IV, ciphertext with tag.
    return ByteBuffer.allocate(2 + iv.size + ciphertext.size)
        .put(1.toByte())
        .put(iv.size.toByte())
        .put(iv)
        .put(ciphertext)
        .array()
}

private const val TrustedDeviceAuthPushType = "trusted_device_login_approval"
private const val MaxCompletedAuthEvents = 128
private const val MaxPendingAuthEvents = 32

private val TrustedDeviceAuthPushKeys = setOf("version", "type", "eventId")

// Alphanumeric first character, then 7 to 127 characters of alphanumerics, '.', '_' or '-'.
internal val TrustedDeviceAuthEventId =
    Regex("^[A-Za-z0-9][A-Za-z0-9._-]{7,127}$")

// Tenant, device, request, approval and event ids of the trusted-device flow share that form.
internal val ClientResourceId = TrustedDeviceAuthEventId
