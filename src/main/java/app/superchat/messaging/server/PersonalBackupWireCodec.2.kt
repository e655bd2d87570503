package app.superchat.messaging.server

private const val PersonalBackupItemReferenceDomain = "superchat-personal-backup-item-v1"
private const val PersonalBackupProfileBindingDomain = "superchat-personal-backup-profile-v1"
private const val PersonalBackupWireSchemaVersion = 1
private const val PersonalBackupWireMaximumItems = 100_000
private const val PersonalBackupWireMaximumTotalCiphertextBytes = 4L * 1024L * 1024L * 1024L
private const val PersonalBackupWireMaximumBlobBytes = 128L * 1024L * 1024L
private const val PersonalBackupWireMaximumManifestBytes = 4 * 1024 * 1024
internal val PersonalBackupWireDigest = Regex("^[a-f0-9]{64}$")
/**
 * 43 unpadded base64url characters, the encoded length of 32 bytes.
 */
private val PersonalBackupWireOpaqueId = Regex("^[A-Za-z0-9_-]{43}$")

private fun PersonalBackupWireBodyDto.toDomain(digestSha256: String): PersonalBackupWireManifest {
    // The wire digest must be 64 lowercase hex characters, the form of a SHA-256 hex digest.
    require(PersonalBackupWireDigest.matches(digestSha256))
    require(PersonalBackupWireOpaqueId.matches(manifestId))
    require(PersonalBackupWireOpaqueId.matches(policyManifestDigest))
    previousPolicyManifestDigest?.let { require(PersonalBackupWireOpaqueId.matches(it)) }
    previousWireManifestDigestSha256?.let { require(PersonalBackupWireDigest.matches(it)) }
    // All counters start at 1, so zero or negative values are rejected.
    require(sequence > 0L && recoveryEpoch > 0L && phoneBindingRevision > 0L && profileGeneration > 0L)
    // Sequence 1 must have no previous policy digest, and every later sequence must name one.
    require((sequence == 1L) == (previousPolicyManifestDigest == null))
    require(PersonalBackupWireOpaqueId.matches(accountBindingDigest))
    require(PersonalBackupWireDigest.matches(profileBindingDigestSha256))
    require(createdAtEpochSeconds > 0L)
    // The declared item count must equal the blob list size, and an empty manifest is rejected.
    require(itemCount == blobs.size && blobs.isNotEmpty())
    val blobDescriptors = blobs.map { it.toDomain(createdAtEpochSeconds) }
    // Blobs must be sorted by item reference digest. Lowercase hex makes string order equal byte
    // order.
    require(blobDescriptors.map { it.itemReferenceDigestSha256 } == blobDescriptors.map { it.itemReferenceDigestSha256 }.sorted())
    // This makes the order strictly ascending, so one set of blobs has exactly one valid listing.
    require(blobDescriptors.map { it.itemReferenceDigestSha256 }.distinct().size == blobDescriptors.size)
    // This fails on an out-of-range blob or an overflowing sum. For blobs of 10 and 20 bytes, the
    // declared total must be 30.
    val expectedTotal = requireNotNull(blobDescriptors.boundedCiphertextTotal())
    require(totalCiphertextBytes == expectedTotal)
    return PersonalBackupWireManifest(
        manifestId = manifestId,
        policyManifestDigest = policyManifestDigest,
        previousPolicyManifestDigest = previousPolicyManifestDigest,
        previousWireManifestDigestSha256 = previousWireManifestDigestSha256,
        sequence = sequence,
        accountBindingDigest = accountBindingDigest,
        phoneBindingRevision = phoneBindingRevision,
        profileBinding = PersonalBackupWireProfileBinding.decoded(profileBindingDigestSha256, profileGeneration, recoveryEpoch),
        createdAtEpochSeconds = createdAtEpochSeconds,
        blobs = blobDescriptors,
        totalCiphertextBytes = totalCiphertextBytes,
        wireManifestDigestSha256 = digestSha256,
    )
}

private fun PersonalBackupEncryptedBlobDto.toDomain(createdAtEpochSeconds: Long): PersonalBackupEncryptedBlobDescriptor {
    require(PersonalBackupWireDigest.matches(itemReferenceDigestSha256))
    require(PersonalBackupWireOpaqueId.matches(ciphertextDigest))
    require(ciphertextBytes in 1..PersonalBackupWireMaximumBlobBytes)
    // An expiry is optional, but if present it must be strictly after the manifest creation time.
    expiresAtEpochSeconds?.let { require(it > createdAtEpochSeconds) }
    require(retentionSnapshotRevision > 0L && dataClass.matches(retentionAuthority))
    return PersonalBackupEncryptedBlobDescriptor(
        itemReferenceDigestSha256 = itemReferenceDigestSha256,
        dataClass = dataClass,
        ciphertextDigest = ciphertextDigest,
        ciphertextBytes = ciphertextBytes,
        expiresAtEpochSeconds = expiresAtEpochSeconds,
        retentionAuthority = retentionAuthority,
        retentionSnapshotRevision = retentionSnapshotRevision,
    )
}

/**
 * The `when` is exhaustive, so a new data class fails to compile until it is paired with an
 * authority.
 */
internal fun PersonalBackupWireDataClass.matches(authority: PersonalBackupWireRetentionAuthority): Boolean = when (this) {
    PersonalBackupWireDataClass.PERSONAL_CONTENT,
    PersonalBackupWireDataClass.PERSONAL_MEDIA,
    -> authority == PersonalBackupWireRetentionAuthority.V060_MESSAGE_SNAPSHOT
    PersonalBackupWireDataClass.PERSONAL_SETTINGS,
    PersonalBackupWireDataClass.PERSONAL_DRAFTS,
    -> authority == PersonalBackupWireRetentionAuthority.AUTHORITATIVE_NON_MESSAGE_SNAPSHOT
}

internal fun PersonalBackupEncryptedBlobDescriptor.toDto(): PersonalBackupEncryptedBlobDto = PersonalBackupEncryptedBlobDto(
    itemReferenceDigestSha256 = itemReferenceDigestSha256,
    dataClass = dataClass,
    ciphertextDigest = ciphertextDigest,
    ciphertextBytes = ciphertextBytes,
    expiresAtEpochSeconds = expiresAtEpochSeconds,
    retentionAuthority = retentionAuthority,
    retentionSnapshotRevision = retentionSnapshotRevision,
)

// Returns null when a blob size is out of range or the sum would overflow.
internal fun List<PersonalBackupEncryptedBlobDescriptor>.boundedCiphertextTotal(): Long? {
    var total = 0L
    for (blob in this) {
        if (blob.ciphertextBytes !in 1..PersonalBackupWireMaximumBlobBytes) return null
        // This check runs before the addition so the sum cannot wrap. The earlier range check
        // keeps the size positive, so the subtraction cannot overflow.
        if (total > Long.MAX_VALUE - blob.ciphertextBytes) return null
        total += blob.ciphertextBytes
    }
    return total
}

// A manifest may only follow the current head directly, for the same profile binding.
internal fun PersonalBackupWireProfileBinding.matchesNextHead(
    sequence: Long,
    previousDigestSha256: String?,
    head: PersonalBackupWireHeadFence,
): Boolean = this == head.profileBinding &&
    head.latestSequence < Long.MAX_VALUE &&
    sequence == head.latestSequence + 1L &&
    previousDigestSha256 == head.latestManifestDigestSha256

/**
 * Null marks a class with no wire form, such as vault or corporate data.
 */
internal fun PersonalBackupDataClass.toWireDataClass(): PersonalBackupWireDataClass? = when (this) {
    PersonalBackupDataClass.PersonalContent -> PersonalBackupWireDataClass.PERSONAL_CONTENT
    PersonalBackupDataClass.PersonalSettings -> PersonalBackupWireDataClass.PERSONAL_SETTINGS
    PersonalBackupDataClass.PersonalDrafts -> PersonalBackupWireDataClass.PERSONAL_DRAFTS
    PersonalBackupDataClass.PersonalMedia -> PersonalBackupWireDataClass.PERSONAL_MEDIA
    PersonalBackupDataClass.PersonalE2eeVault,
    PersonalBackupDataClass.CorporateData,
    PersonalBackupDataClass.CorporateKeys,
    PersonalBackupDataClass.OperationalBackup,
    PersonalBackupDataClass.ModerationEvidence,
    -> null
}

internal fun PersonalBackupRetentionAuthority.toWireRetentionAuthority(): PersonalBackupWireRetentionAuthority =
    when (this) {
        PersonalBackupRetentionAuthority.V060MessageSnapshot ->
            PersonalBackupWireRetentionAuthority.V060_MESSAGE_SNAPSHOT
        PersonalBackupRetentionAuthority.AuthoritativeNonMessageSnapshot ->
            PersonalBackupWireRetentionAuthority.AUTHORITATIVE_NON_MESSAGE_SNAPSHOT
    }

internal fun encodeDenied(reason: PersonalBackupWireDenyReason): PersonalBackupWireEncodeDecision.Denied =
    PersonalBackupWireEncodeDecision.Denied(reason)

internal fun decodeDenied(reason: PersonalBackupWireDenyReason): PersonalBackupWireDecodeDecision.Denied =
    PersonalBackupWireDecodeDecision.Denied(reason)
