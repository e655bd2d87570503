package app.superchat.messaging.server

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one changes the wire body; internal limits
 * use to this module.
 */
@Serializable
internal data class PersonalBackupWireBodyDto(
    val manifestId: String,
    val policyManifestDigest: String,
    val previousPolicyManifestDigest: String?,
    val previousWireManifestDigestSha256: String?,
    val sequence: Long,
    val recoveryEpoch: Long,
    val accountBindingDigest: String,
    val phoneBindingRevision: Long,
    val profileBindingDigestSha256: String,
    val profileGeneration: Long,
    val createdAtEpochSeconds: Long,
    val itemCount: Int,
    val totalCiphertextBytes: Long,
    val blobs: List<PersonalBackupEncryptedBlobDto>,
)
