/*
 * Serializable wire record for one encrypted backup blob: its item reference digest, data class,
 * ciphertext digest and byte size, optional expiry, and the retention authority with its snapshot
 * revision.
 */
package app.superchat.messaging.server

import kotlinx.serialization.Serializable

@Serializable
internal data class PersonalBackupEncryptedBlobDto(
    val itemReferenceDigestSha256: String,
    val dataClass: PersonalBackupWireDataClass,
    val ciphertextDigest: String,
    val ciphertextBytes: Long,
    val expiresAtEpochSeconds: Long?,
    val retentionAuthority: PersonalBackupWireRetentionAuthority,
    val retentionSnapshotRevision: Long,
)
