/*
 * Holds a trusted device's tenant, user and device IDs as a serializable value, refusing invalid
 * IDs when constructed or decoded.
 */
package app.superchat

import kotlinx.serialization.Serializable

@Serializable
data class TrustedDeviceLocalProfile(
    val tenantId: String,
    val userId: String,
    val deviceId: String,
) {
    /**
     * A failed check throws IllegalArgumentException with the given message key.
     */
    init {
        require(tenantId.matches(ClientResourceId)) { "trusted_device_tenant_id_invalid" }
        // User IDs skip the ClientResourceId pattern: they must be non-blank, at most 256
        // characters, with no control characters.
        require(userId.isNotBlank() && userId.length <= 256 && userId.none(Char::isISOControl)) {
            "trusted_device_user_id_invalid"
        }
        require(deviceId.matches(ClientResourceId)) { "trusted_device_id_invalid" }
    }
}
