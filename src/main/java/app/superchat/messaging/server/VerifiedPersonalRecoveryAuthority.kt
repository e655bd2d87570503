/*
 * Holds checked facts that authorize a personal-backup recovery: an account binding digest, phone
 * binding state, recovery epoch and target session, tied to a scope. Construction throws
 * IllegalArgumentException with a reason code when values are inconsistent.
 */
package app.superchat.messaging.server

data class VerifiedPersonalRecoveryAuthority(
    val accountBindingDigest: String,
    val phoneBindingRevision: Long,
    val phoneBindingActive: Boolean,
    val recoveryEpoch: Long,
    val targetSessionFence: OpaquePushSessionFence,
    val targetSessionGeneration: Long,
    val scope: ProfileContainerScope,
    val checkedAtEpochSeconds: Long,
    val validUntilEpochSeconds: Long,
) {
    init {
        require(PersonalBackupOpaqueId.matches(accountBindingDigest)) { "personal_backup_account_binding_invalid" }
        require(phoneBindingRevision > 0L && recoveryEpoch > 0L && targetSessionGeneration > 0L) {
            "personal_backup_authority_revision_invalid"
        }
        // The window must be non-empty, so a check at 100 needs valid-until of at least 101.
        require(checkedAtEpochSeconds >= 0L && validUntilEpochSeconds > checkedAtEpochSeconds) {
            "personal_backup_authority_freshness_invalid"
        }
    }
}
