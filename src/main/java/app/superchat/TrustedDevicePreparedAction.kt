/*
 * Holds a prepared approve or deny decision for one device approval, rejecting bad identifiers or
 * a mismatched signature at construction; profile rebuilds the local device identity from its IDs.
 */
package app.superchat

import kotlinx.serialization.Serializable
import kotlin.text.Regex

@Serializable
data class TrustedDevicePreparedAction(
    val tenantId: String,
    val userId: String,
    val deviceId: String,
    val approvalId: String,
    val actionRequestId: String,
    val action: TrustedDevicePreparedActionType,
    val signatureBase64Url: String? = null,
) {
    init {
        require(ResourceId.matches(tenantId)) { "trusted_device_tenant_id_invalid" }
        // userId is checked more loosely than the other IDs: any non-blank text up to 256
        // characters without control characters.
        require(userId.isNotBlank() && userId.length <= 256 && userId.none(Char::isISOControl)) {
            "trusted_device_user_id_invalid"
        }
        require(ResourceId.matches(deviceId)) { "trusted_device_id_invalid" }
        require(ResourceId.matches(approvalId)) { "trusted_device_approval_id_invalid" }
        require(ResourceId.matches(actionRequestId)) { "trusted_device_action_request_id_invalid" }

        // Approve requires 86 to 107 URL-safe base64 characters without padding; Deny must carry
        // no signature at all.
        val signatureMatches = when (action) {
            TrustedDevicePreparedActionType.Approve -> {
                val signature = signatureBase64Url
                if (signature == null) false else SignatureBase64Url.matches(signature)
            }
            TrustedDevicePreparedActionType.Deny -> signatureBase64Url == null
        }
        require(signatureMatches) { "trusted_device_prepared_action_invalid" }
    }

    val profile: TrustedDeviceLocalProfile
        get() = TrustedDeviceLocalProfile(tenantId, userId, deviceId)

    private companion object {
        // Starts with a letter or digit, 8 to 128 characters total: "dev-1234" passes, "dev-123"
        // fails.
        val ResourceId = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{7,127}$")
        val SignatureBase64Url = Regex("^[A-Za-z0-9_-]{86,107}$")
    }
}
