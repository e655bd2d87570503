/*
 * Carries what a device-link QR code encodes. asQrFields flattens it into string fields with a
 * fixed version and type marker.
 */
package app.superchat.messaging.server

class QrDeviceLinkPayload(
    val linkId: String,
    val challenge: String,
    val targetEphemeralPublicKey: QrDeviceEphemeralPublicKey,
) {
    fun asQrFields(): Map<String, String> = mapOf(
        "v" to "1",
        "type" to "device_link",
        "linkId" to linkId,
        "challenge" to challenge,
        "targetEphemeralKey" to targetEphemeralPublicKey.base64Url,
    )
}
