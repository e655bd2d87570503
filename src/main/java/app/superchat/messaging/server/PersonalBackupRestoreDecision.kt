/*
 * Outcomes of a restore request: Ready carries the plan, Idempotent carries the matching receipt,
 * and the other three outcomes carry nothing.
 */
package app.superchat.messaging.server

sealed interface PersonalBackupRestoreDecision {
    data class Ready(val plan: PersonalBackupRestorePlan) : PersonalBackupRestoreDecision
    data class Idempotent(val receipt: PersonalBackupRestoreReceipt) : PersonalBackupRestoreDecision
    data object PermanentlyUnavailable : PersonalBackupRestoreDecision
    data object Denied : PersonalBackupRestoreDecision
    data object Disabled : PersonalBackupRestoreDecision
}
