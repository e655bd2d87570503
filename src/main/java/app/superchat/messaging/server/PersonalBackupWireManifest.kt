/*
 * Holds one backup manifest's chain links, bindings and blob list. Most fields are internal; only
 * the profile binding, the precomputed digest and the item count are public.
 */
package app.superchat.messaging.server

class PersonalBackupWireManifest internal constructor(
    internal val manifestId: String,
    internal val policyManifestDigest: String,
    internal val previousPolicyManifestDigest: String?,
    internal val previousWireManifestDigestSha256: String?,
    internal val sequence: Long,
    internal val accountBindingDigest: String,
    internal val phoneBindingRevision: Long,
    val profileBinding: PersonalBackupWireProfileBinding,
    internal val createdAtEpochSeconds: Long,
    internal val blobs: List<PersonalBackupEncryptedBlobDescriptor>,
    internal val totalCiphertextBytes: Long,
    private val wireDigestSha256: String,
) {
    fun digestSha256(): String = wireDigestSha256
    val itemCount: Int get() = blobs.size
    /**
     * Returns a fixed string, so no field value ever appears in string output.
     */
    override fun toString(): String = "PersonalBackupWireManifest"
}
