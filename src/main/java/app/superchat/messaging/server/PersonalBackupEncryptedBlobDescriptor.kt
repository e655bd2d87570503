/*
 * Holds the wire-format metadata for one encrypted backup blob, with fields visible only inside
 * the module.
 */
package app.superchat.messaging.server

class PersonalBackupEncryptedBlobDescriptor(
    internal val itemReferenceDigestSha256: String,
    internal val dataClass: PersonalBackupWireDataClass,
    internal val ciphertextDigest: String,
    internal val ciphertextBytes: Long,
    internal val expiresAtEpochSeconds: Long?,
    internal val retentionAuthority: PersonalBackupWireRetentionAuthority,
    internal val retentionSnapshotRevision: Long,
) {
    /**
     * Returns the class name alone, so no field value appears in the string form.
     */
    override fun toString(): String = "PersonalBackupEncryptedBlobDescriptor"
}
