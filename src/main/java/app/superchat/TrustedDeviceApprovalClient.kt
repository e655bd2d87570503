package app.superchat

import java.security.SecureRandom
import java.util.Base64

/**
 * 32 random bytes encode to 43 URL-safe Base64 characters without padding.
 */
internal fun secureSessionToken(): String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

internal fun checkedTrustedDeviceId(value: String): String {
    // One leading letter or digit plus 7 to 127 more characters, giving a length of 8 to 128.
    require(value.matches(Regex("^[A-Za-z0-9][A-Za-z0-9._-]{7,127}$"))) {
        "trusted_device_resource_id_invalid"
    }
    return value
}
