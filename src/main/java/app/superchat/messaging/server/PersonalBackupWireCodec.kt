package app.superchat.messaging.server

import kotlinx.serialization.json.Json

/**
 * Keeps no mutable state of its own; the config supplies the enabled switch and the item-count,
 * total-ciphertext and manifest-size limits used by both directions.
 */
class PersonalBackupWireCodec(
    private val config: PersonalBackupWireConfig = PersonalBackupWireConfig(),
) {
    /**
     * These settings define the canonical form. Defaults such as the schema version are always
     * written, and null fields appear as explicit nulls. Unknown keys make parsing throw, which
     * decode reports as UNKNOWN_OR_NON_CANONICAL_FIELDS.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = true
        ignoreUnknownKeys = false
    }

    fun encode(
        manifest: PersonalBackupManifest,
        authority: VerifiedPersonalRecoveryAuthority,
        previousWireManifestDigestSha256: String?,
        retentionSnapshotRevisions: Map<String, Long>,
        expectedHead: PersonalBackupWireHeadFence,
    ): PersonalBackupWireEncodeDecision {
        if (!config.enabled) return PersonalBackupWireEncodeDecision.Disabled
        // The manifest must describe exactly the scope, account binding, phone binding revision
        // and recovery epoch that the authority verified; any single difference refuses the
        // encode.
        if (manifest.scope != authority.scope ||
            manifest.accountBindingDigest != authority.accountBindingDigest ||
            manifest.phoneBindingRevision != authority.phoneBindingRevision ||
            manifest.recoveryEpoch != authority.recoveryEpoch
        ) return encodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
        // Any exception while building the profile binding becomes INVALID_INPUT instead of
        // escaping to the caller.
        val binding = runCatching {
            PersonalBackupWireProfileBinding.from(
                authority.scope,
                authority.targetSessionGeneration,
                authority.recoveryEpoch,
            )
        }.getOrElse {
            return encodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
        }
        // Example: with a head at sequence 4 and digest D, only a manifest with sequence 5 and
        // previous wire digest D passes; sequence 6, or sequence 5 with another digest, is treated
        // as a replay or fork.
        if (!binding.matchesNextHead(
                sequence = manifest.sequence,
                previousDigestSha256 = previousWireManifestDigestSha256,
                head = expectedHead,
            )
        ) return encodeDenied(PersonalBackupWireDenyReason.REPLAY_OR_FORK)
        // Empty manifests are refused as well as oversized ones, so at least one blob always
        // reaches the wire.
        if (manifest.items.size !in 1..config.maximumItems) {
            return encodeDenied(PersonalBackupWireDenyReason.BOUNDS_EXCEEDED)
        }
        // The revision map must cover exactly the manifest's item ids. Because both sides are
        // compared as sets, a repeated item id passes here and is caught by the duplicate-digest
        // check after sorting.
        if (retentionSnapshotRevisions.keys != manifest.items.map { it.itemId }.toSet()) {
            return encodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
        }
        // Map is inline, so each return inside this lambda exits encode with that decision rather
        // than skipping one item.
        val blobs = manifest.items.map { item ->
            val dataClass = item.dataClass.toWireDataClass()
                ?: return encodeDenied(PersonalBackupWireDenyReason.UNSUPPORTED_DATA_CLASS)
            val revision = retentionSnapshotRevisions[item.itemId]
                ?: return encodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
            val retention = item.retentionAuthority.toWireRetentionAuthority()
            // An item is refused if its data class and retention authority disagree, its revision
            // is not positive, it is already marked expired, or it expires at or before the
            // manifest creation time.
            if (!dataClass.matches(retention) ||
                revision <= 0L ||
                item.expiredAtEpochSeconds != null ||
                (item.expiresAtEpochSeconds != null && item.expiresAtEpochSeconds <= manifest.createdAtEpochSeconds)
            ) return encodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
            // Descriptors carry a domain-prefixed SHA-256 of the item id rather than the id
            // itself, and that digest is also the sort key that decode requires.
            PersonalBackupEncryptedBlobDescriptor(
                itemReferenceDigestSha256 = SafetyReportPlatformDigest.sha256(
                    "superchat-personal-backup-item-v1\n${item.itemId}".encodeToByteArray(),
                ),
                dataClass = dataClass,
                ciphertextDigest = item.ciphertextDigest,
                ciphertextBytes = item.ciphertextBytes,
                expiresAtEpochSeconds = item.expiresAtEpochSeconds,
                retentionAuthority = retention,
                retentionSnapshotRevision = revision,
            )
        }.sortedBy { it.itemReferenceDigestSha256 }
        // Equal item ids hash to equal digests, so this refuses manifests that list the same item
        // twice.
        if (blobs.map { it.itemReferenceDigestSha256 }.distinct().size != blobs.size) {
            return encodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
        }
        // A null total means a blob size outside 1 byte to 128 MiB, or a sum that would overflow
        // Long.
        val total = blobs.boundedCiphertextTotal()
            ?: return encodeDenied(PersonalBackupWireDenyReason.BOUNDS_EXCEEDED)
        if (total > config.maximumTotalCiphertextBytes) {
            return encodeDenied(PersonalBackupWireDenyReason.BOUNDS_EXCEEDED)
        }
        val body = PersonalBackupWireBodyDto(
            manifestId = manifest.manifestId,
            policyManifestDigest = manifest.manifestDigest,
            previousPolicyManifestDigest = manifest.previousManifestDigest,
            previousWireManifestDigestSha256 = previousWireManifestDigestSha256,
            sequence = manifest.sequence,
            recoveryEpoch = manifest.recoveryEpoch,
            accountBindingDigest = manifest.accountBindingDigest,
            phoneBindingRevision = manifest.phoneBindingRevision,
            profileBindingDigestSha256 = binding.digestSha256,
            profileGeneration = binding.profileGeneration,
            createdAtEpochSeconds = manifest.createdAtEpochSeconds,
            itemCount = blobs.size,
            totalCiphertextBytes = total,
            blobs = blobs.map(PersonalBackupEncryptedBlobDescriptor::toDto),
        )
        // The digest covers the body only, so the envelope's digest field is not part of the bytes
        // it hashes.
        val digest = body.digestSha256()
        val payload = json.encodeToString(
            PersonalBackupWireEnvelopeDto.serializer(),
            PersonalBackupWireEnvelopeDto(manifestDigestSha256 = digest, body = body),
        )
        // The size limit applies to the UTF-8 bytes of the finished envelope, so it can only be
        // checked after serialization.
        if (payload.encodeToByteArray().size > config.maximumManifestBytes) {
            return encodeDenied(PersonalBackupWireDenyReason.BOUNDS_EXCEEDED)
        }
        // The domain manifest is built from the same body and digest that were serialized, so both
        // parts of Ready describe one wire form.
        return PersonalBackupWireEncodeDecision.Ready(payload, body.toDomain(digest))
    }

    fun decode(
        payload: String,
        expectedHead: PersonalBackupWireHeadFence,
    ): PersonalBackupWireDecodeDecision {
        if (!config.enabled) return PersonalBackupWireDecodeDecision.Disabled
        // Cheap checks run before parsing. Payloads under 2 bytes, payloads over the manifest
        // limit, and payloads with any ISO control character, including newlines, are refused as
        // BOUNDS_EXCEEDED.
        if (payload.encodeToByteArray().size !in 2..config.maximumManifestBytes ||
            payload.any(Char::isISOControl)
        ) return decodeDenied(PersonalBackupWireDenyReason.BOUNDS_EXCEEDED)
        val envelope = runCatching {
            json.decodeFromString(PersonalBackupWireEnvelopeDto.serializer(), payload)
        }.getOrElse {
            return decodeDenied(PersonalBackupWireDenyReason.UNKNOWN_OR_NON_CANONICAL_FIELDS)
        }
        if (envelope.schemaVersion != PersonalBackupWireSchemaVersion) {
            return decodeDenied(PersonalBackupWireDenyReason.UNSUPPORTED_VERSION)
        }
        // Only the canonical encoding is accepted: re-encoding must reproduce the payload exactly.
        if (json.encodeToString(PersonalBackupWireEnvelopeDto.serializer(), envelope) != payload) {
            return decodeDenied(PersonalBackupWireDenyReason.UNKNOWN_OR_NON_CANONICAL_FIELDS)
        }
        // The digest is recomputed from the re-serialized body, which the canonical check has just
        // tied to the received payload.
        val digest = envelope.body.digestSha256()
        if (envelope.manifestDigestSha256 != digest) {
            return decodeDenied(PersonalBackupWireDenyReason.DIGEST_MISMATCH)
        }
        val manifest = runCatching { envelope.body.toDomain(digest) }.getOrElse {
            return decodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
        }
        if (manifest.itemCount !in 1..config.maximumItems ||
            manifest.totalCiphertextBytes > config.maximumTotalCiphertextBytes
        ) return decodeDenied(PersonalBackupWireDenyReason.BOUNDS_EXCEEDED)
        // The chain position comes from the decoded manifest itself, so the received payload must
        // directly follow the caller's current head.
        if (!manifest.profileBinding.matchesNextHead(
                sequence = manifest.sequence,
                previousDigestSha256 = manifest.previousWireManifestDigestSha256,
                head = expectedHead,
            )
        ) return decodeDenied(PersonalBackupWireDenyReason.REPLAY_OR_FORK)
        return PersonalBackupWireDecodeDecision.Ready(manifest)
    }

    /**
     * Hex SHA-256 of the body serialized with the codec's Json settings, shared by encode and
     * decode.
     */
    private fun PersonalBackupWireBodyDto.digestSha256(): String =
        SafetyReportPlatformDigest.sha256(json.encodeToString(
            PersonalBackupWireBodyDto.serializer(),
            this,
        ).encodeToByteArray())
}

private const val PersonalBackupItemReferenceDomain = "superchat-personal-backup-item-v1"
private const val PersonalBackupProfileBindingDomain = "superchat-personal-backup-profile-v1"
private const val PersonalBackupWireSchemaVersion = 1
/**
 * The remaining limits work out to 4,294,967,296 bytes (4 GiB) of total ciphertext, 134,217,728
 * bytes (128 MiB) per blob and 4,194,304 bytes (4 MiB) per serialized manifest.
 */
private const val PersonalBackupWireMaximumItems = 100_000
private const val PersonalBackupWireMaximumTotalCiphertextBytes = 4L * 1024L * 1024L * 1024L
private const val PersonalBackupWireMaximumBlobBytes = 128L * 1024L * 1024L
private const val PersonalBackupWireMaximumManifestBytes = 4 * 1024 * 1024
/**
 * Sixty-four lowercase hex characters, the hex length of a SHA-256 digest.
 */
internal val PersonalBackupWireDigest = Regex("^[a-f0-9]{64}$")
/**
 * Exactly 43 characters from the URL-safe base64 alphabet, which is the unpadded base64 length of
 * 32 bytes.
 */
private val PersonalBackupWireOpaqueId = Regex("^[A-Za-z0-9_-]{43}$")

/**
 * Validates every body field and throws IllegalArgumentException on the first violation; callers
 * rely on that exception to refuse the input.
 */
private fun PersonalBackupWireBodyDto.toDomain(digestSha256: String): PersonalBackupWireManifest {
    require(PersonalBackupWireDigest.matches(digestSha256))
    require(PersonalBackupWireOpaqueId.matches(manifestId))
    require(PersonalBackupWireOpaqueId.matches(policyManifestDigest))
    previousPolicyManifestDigest?.let { require(PersonalBackupWireOpaqueId.matches(it)) }
    previousWireManifestDigestSha256?.let { require(PersonalBackupWireDigest.matches(it)) }
    require(sequence > 0L && recoveryEpoch > 0L && phoneBindingRevision > 0L && profileGeneration > 0L)
    // A first manifest has no previous policy digest, and every later one must have one. Sequence
    // 1 with a previous digest, or sequence 2 without one, fails.
    require((sequence == 1L) == (previousPolicyManifestDigest == null))
    require(PersonalBackupWireOpaqueId.matches(accountBindingDigest))
    require(PersonalBackupWireDigest.matches(profileBindingDigestSha256))
    require(createdAtEpochSeconds > 0L)
    require(itemCount == blobs.size && blobs.isNotEmpty())
    val blobDescriptors = blobs.map { it.toDomain(createdAtEpochSeconds) }
    // Blobs must arrive already sorted by reference digest, which is the order encode produces, so
    // one blob set has only one accepted ordering.
    require(blobDescriptors.map { it.itemReferenceDigestSha256 } == blobDescriptors.map { it.itemReferenceDigestSha256 }.sorted())
    require(blobDescriptors.map { it.itemReferenceDigestSha256 }.distinct().size == blobDescriptors.size)
    // The declared total must equal the recomputed bounded sum; an out-of-range blob size or an
    // overflow throws here.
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
        wireDigestSha256 = digestSha256,
    )
}

private fun PersonalBackupEncryptedBlobDto.toDomain(createdAtEpochSeconds: Long): PersonalBackupEncryptedBlobDescriptor {
    require(PersonalBackupWireDigest.matches(itemReferenceDigestSha256))
    require(PersonalBackupWireOpaqueId.matches(ciphertextDigest))
    require(ciphertextBytes in 1..PersonalBackupWireMaximumBlobBytes)
    // Expiry is optional, but when present it must fall strictly after the manifest creation time,
    // matching the rule in encode.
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
 * The when is exhaustive. Content and media must use the V060_MESSAGE_SNAPSHOT authority, and
 * settings and drafts must use AUTHORITATIVE_NON_MESSAGE_SNAPSHOT.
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
    // Example: blob sizes 10 and 20 give 30. A 0-byte blob, or one above 128 MiB, gives null
    // before anything is added.
    var total = 0L
    for (blob in this) {
        if (blob.ciphertextBytes !in 1..PersonalBackupWireMaximumBlobBytes) return null
        // Testing against Long.MAX_VALUE minus the next size detects overflow without performing
        // the overflowing addition.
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
 * Only the four personal data classes have a wire form; the other five map to null, and encode
 * refuses them as UNSUPPORTED_DATA_CLASS.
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

/**
 * These wrap a reason in the decision type for each direction, so early returns in encode and
 * decode stay one expression.
 */
internal fun encodeDenied(reason: PersonalBackupWireDenyReason): PersonalBackupWireEncodeDecision.Denied =
    PersonalBackupWireEncodeDecision.Denied(reason)

internal fun decodeDenied(reason: PersonalBackupWireDenyReason): PersonalBackupWireDecodeDecision.Denied =
    PersonalBackupWireDecodeDecision.Denied(reason)
