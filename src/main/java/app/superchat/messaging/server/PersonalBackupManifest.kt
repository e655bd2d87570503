/*
 * Bundles a backup manifest's ids, digests, counters, bindings, scope, timestamp, key wrap and
 * items into one value without checks of its own.
 */
package app.superchat.messaging.server

data class PersonalBackupManifest(
    val manifestId: String,
    val manifestDigest: String,
    val previousManifestDigest: String?,
    val sequence: Long,
    val recoveryEpoch: Long,
    val accountBindingDigest: String,
    val phoneBindingRevision: Long,
    val scope: ProfileContainerScope,
    val createdAtEpochSeconds: Long,
    val keyWrap: PersonalBackupKeyWrap,
    val items: List<PersonalBackupCandidate>,
)
