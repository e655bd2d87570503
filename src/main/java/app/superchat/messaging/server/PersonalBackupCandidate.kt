/*
 * Describes one personal backup item and validates it on construction, so an instance can only
 * exist once every check has passed.
 */
package app.superchat.messaging.server

data class PersonalBackupCandidate(
    val itemId: String,
    val dataClass: PersonalBackupDataClass,
    val scope: ProfileContainerScope,
    val ciphertextDigest: String,
    val ciphertextBytes: Long,
    val expiresAtEpochSeconds: Long? = null,
    val expiredAtEpochSeconds: Long? = null,
    val deleted: Boolean = false,
    val retentionAuthority: PersonalBackupRetentionAuthority,
) {
    /**
     * A failed check throws IllegalArgumentException whose message is a fixed code naming the
     * rejected field.
     */
    init {
        require(PersonalBackupItemId.matches(itemId)) { "personal_backup_item_id_invalid" }
        require(PersonalBackupOpaqueId.matches(ciphertextDigest)) { "personal_backup_item_digest_invalid" }
        // At most 128 MiB of ciphertext per item.
        require(ciphertextBytes in 1L..134_217_728L) {
            "personal_backup_item_size_invalid"
        }
        // Null means no expiry; zero or negative values fail, so 0L is rejected.
        require(expiresAtEpochSeconds == null || expiresAtEpochSeconds > 0L) {
            "personal_backup_item_expiry_invalid"
        }
        require(expiredAtEpochSeconds == null || expiredAtEpochSeconds > 0L) {
            "personal_backup_item_expired_at_invalid"
        }
        // Data classes in PersonalBackupV060Classes need the V060MessageSnapshot authority; every
        // other class accepts any authority.
        require(dataClass !in PersonalBackupV060Classes || retentionAuthority == PersonalBackupRetentionAuthority.V060MessageSnapshot) {
            "personal_backup_v060_expiry_proof_required"
        }
    }
}
