/*
 * Bundles a QR link and challenge with the target session and its ephemeral public key.
 */
package app.superchat.messaging.server

class VerifiedQrTargetKeyProof(
    val linkId: String,
    val challenge: String,
    val targetSessionFence: OpaquePushSessionFence,
    val targetSessionGeneration: Long,
    val targetEphemeralPublicKey: QrDeviceEphemeralPublicKey,
)
