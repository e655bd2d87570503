/*
 * Revocation check outcome: a plan to carry out, or one of two data-free refusals.
 */
package app.superchat.messaging.server

sealed interface PersonalBackupRevocationDecision {
    data class Required(val plan: PersonalBackupRevocationPlan) : PersonalBackupRevocationDecision
    data object Disabled : PersonalBackupRevocationDecision
    data object Denied : PersonalBackupRevocationDecision
}
