/*
 * Holds an account's restore-side backup head and recovery epoch, rejecting on construction any
 * negative sequence, non-positive epoch, mismatched head or malformed identifier.
 */
package app.superchat.messaging.server

data class PersonalBackupRestoreFence(
    val latestSequence: Long,
    val latestManifestDigest: String?,
    val recoveryEpoch: Long,
    val revokedManifestIds: Set<String> = emptySet(),
) {
    init {
        // Sequence zero is allowed for an account with no backups, but epochs start at one.
        require(latestSequence >= 0L && recoveryEpoch > 0L) { "personal_backup_restore_fence_invalid" }
        // A manifest digest exists exactly when at least one backup sequence has been written.
        require((latestSequence == 0L) == (latestManifestDigest == null)) {
            "personal_backup_restore_head_invalid"
        }
        require(latestManifestDigest == null || PersonalBackupOpaqueId.matches(latestManifestDigest)) {
            "personal_backup_restore_digest_invalid"
        }
        require(revokedManifestIds.all { PersonalBackupOpaqueId.matches(it) }) {
            "personal_backup_revoked_manifest_invalid"
        }
    }
}
