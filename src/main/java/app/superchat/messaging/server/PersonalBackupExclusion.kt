/*
 * Pairs an item id with why it was excluded from backup.
 */
package app.superchat.messaging.server

data class PersonalBackupExclusion(
    val itemId: String,
    val reason: PersonalBackupExclusionReason,
)
