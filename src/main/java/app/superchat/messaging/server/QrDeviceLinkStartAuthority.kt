/*
 * Inputs that authorise starting a QR link for one target session.
 */
package app.superchat.messaging.server

class QrDeviceLinkStartAuthority(
    val purpose: QrDeviceLinkAdmissionPurpose,
    val targetSessionFence: OpaquePushSessionFence,
    val targetSessionGeneration: Long,
) {
    init {
        // Generations of zero or below fail construction.
        require(targetSessionGeneration > 0) { "qr_link_session_generation_invalid" }
    }
}
