/*
 * Carries verified recovery session facts; construction throws unless the generation is positive
 * and validity ends strictly after the non-negative check time.
 */
package app.superchat.messaging.server

/**
 * Runtime-verified session facts for personal recovery.
 */
data class VerifiedPersonalRecoverySession(
    val sessionFence: OpaquePushSessionFence,
    val sessionGeneration: Long,
    val active: Boolean,
    val checkedAtEpochSeconds: Long,
    val validUntilEpochSeconds: Long,
) {
    init {
        require(sessionGeneration > 0L && checkedAtEpochSeconds >= 0L &&
            validUntilEpochSeconds > checkedAtEpochSeconds) {
            "personal_backup_session_authority_invalid"
        }
    }
}
