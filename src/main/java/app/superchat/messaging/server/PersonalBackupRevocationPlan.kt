/*
 * Describes a revocation that moves the recovery epoch onward and revokes through a sequence, with
 * ciphertext purge and session revocation on by default.
 */
package app.superchat.messaging.server

data class PersonalBackupRevocationPlan(
    val accountBindingDigest: String,
    val expectedRecoveryEpoch: Long,
    val nextRecoveryEpoch: Long,
    val revokeThroughSequence: Long,
    val purgeCiphertext: Boolean = true,
    val revokeRestoreSessions: Boolean = true,
)
