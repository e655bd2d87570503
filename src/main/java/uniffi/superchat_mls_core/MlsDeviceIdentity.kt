/*
 * Identifies a device by tenant, user and device ID strings.
 */
package uniffi.superchat_mls_core

data class MlsDeviceIdentity (
    var tenantId: kotlin.String,
    var userId: kotlin.String,
    var deviceId: kotlin.String
) {
    companion object
}
