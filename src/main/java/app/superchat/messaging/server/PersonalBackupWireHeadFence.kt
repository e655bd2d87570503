/*
 * Latest backup head for a profile binding, checked when it is constructed.
 */
package app.superchat.messaging.server

data class PersonalBackupWireHeadFence(
    val profileBinding: PersonalBackupWireProfileBinding,
    val latestSequence: Long,
    val latestManifestDigestSha256: String?,
) {
    init {
        require(latestSequence >= 0L) { "personal_backup_wire_head_sequence_invalid" }
        // Sequence 0 and a null digest must go together, so sequence 3 with a null digest fails,
        // as does sequence 0 with a digest.
        require((latestSequence == 0L) == (latestManifestDigestSha256 == null)) {
            "personal_backup_wire_head_digest_invalid"
        }
        latestManifestDigestSha256?.let {
            require(PersonalBackupWireDigest.matches(it)) { "personal_backup_wire_head_digest_invalid" }
        }
    }
}
