/*
 * Three outcomes of preparing a personal backup; only Ready carries a manifest and its exclusion
 * list.
 */
package app.superchat.messaging.server

sealed interface PersonalBackupPrepareDecision {
    data object Disabled : PersonalBackupPrepareDecision
    data object Denied : PersonalBackupPrepareDecision
    data class Ready(
        val manifest: PersonalBackupManifest,
        val exclusions: List<PersonalBackupExclusion>,
    ) : PersonalBackupPrepareDecision
}
