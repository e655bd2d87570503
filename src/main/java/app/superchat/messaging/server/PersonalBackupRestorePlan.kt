/*
 * Bundles a chosen manifest, the items it can restore and the matching receipt.
 */
package app.superchat.messaging.server

data class PersonalBackupRestorePlan(
    val manifestId: String,
    val manifestDigest: String,
    val requestId: String,
    val restorableItems: List<PersonalBackupCandidate>,
    val receipt: PersonalBackupRestoreReceipt,
)
