/*
 * Holds the tenant, user and device ids of an MLS participant. Construction fails when any of the
 * three ids does not pass validation.
 */
package app.superchat.crypto.coordinator

import kotlinx.serialization.Serializable

@Serializable
public data class MlsCoordinatorIdentity(
    val tenantId: String,
    val userId: String,
    val deviceId: String
) {
    init {
        requireAccountId(tenantId, "mls_tenant_id_invalid")
        requireAccountId(userId, "mls_user_id_invalid")
        require(DeviceIdPattern.matches(deviceId)) { "mls_device_id_invalid" }
    }
}
