package app.superchat.messaging.server

import kotlinx.serialization.json.Json

class PersonalBackupWireCodec(
    private val config: PersonalBackupWireConfig = PersonalBackupWireConfig(),
) {
    private val json = Json {
        encodeDefaults = true
        explicitNulls = true
        // encodeDefaults and explicitNulls write every field, nulls included, so one envelope has
        // exactly one encoding. Rejecting unknown keys makes extra fields fail decoding instead of
        // being dropped.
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
        if (manifest.scope != authority.scope ||
            manifest.accountBindingDigest != authority.accountBindingDigest ||
            manifest.phoneBindingRevision != authority.phoneBindingRevision ||
            manifest.recoveryEpoch != authority.recoveryEpoch
        ) return encodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
        // A binding that cannot be built throws, and that is reported as invalid input.
        val binding = runCatching {
            PersonalBackupWireProfileBinding.from(
                authority.scope,
                authority.targetSessionGeneration,
                authority.recoveryEpoch,
            )
        }.getOrElse {
            return encodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
        }
        // Encode refuses a sequence or previous digest that does not extend the expected head.
        if (!matchesNextHead(
                profileBinding = binding,
                sequence = manifest.sequence,
                previousWireManifestDigestSha256 = previousWireManifestDigestSha256,
                expectedHead = expectedHead,
            )
        ) return encodeDenied(PersonalBackupWireDenyReason.REPLAY_OR_FORK)
        if (manifest.items.size !in 1..config.maximumItems) {
            return encodeDenied(PersonalBackupWireDenyReason.BOUNDS_EXCEEDED)
        }
        // The retention keys must equal the set of item ids exactly. Repeated item ids collapse
        // here and are caught by the distinct check below.
        if (retentionSnapshotRevisions.keys != manifest.items.map { it.itemId }.toSet()) {
            return encodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
        }
        val blobs = manifest.items.map { item ->
            val dataClass = item.dataClass.toWireDataClass()
                ?: return encodeDenied(PersonalBackupWireDenyReason.UNSUPPORTED_DATA_CLASS)
            val revision = retentionSnapshotRevisions[item.itemId]
                ?: return encodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
            val retention = item.retentionAuthority.toWireRetentionAuthority()
            // Each item needs a positive revision and no expiredAt. A set expiry must fall
            // strictly after the manifest's creation time.
            if (!matches(dataClass, retention) ||
                revision <= 0L ||
                item.expiredAtEpochSeconds != null ||
                (item.expiresAtEpochSeconds != null && item.expiresAtEpochSeconds <= manifest.createdAtEpochSeconds)
            ) return encodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
            PersonalBackupEncryptedBlobDescriptor(
                itemReferenceDigestSha256 = SafetyReportPlatformDigest.sha256(
                    "superchat-personal-backup-item-v1\n${item.itemId}".encodeToByteArray(),
                ),
                dataClass = dataClass,
                ciphertextDigestSha256 = item.ciphertextDigest,
                ciphertextSizeBytes = item.ciphertextBytes,
                expiresAtEpochSeconds = item.expiresAtEpochSeconds,
                retentionAuthority = retention,
                sourceRetentionRevision = revision,
            )
        }.sortedBy { it.itemReferenceDigestSha256 }
        // Equal item ids hash to equal reference digests, so this rejects duplicate items.
        if (blobs.map { it.itemReferenceDigestSha256 }.distinct().size != blobs.size) {
            return encodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
        }
        // A null total is treated as out of bounds, not as zero.
        val total = blobs.boundedCiphertextTotal()
            ?: return encodeDenied(PersonalBackupWireDenyReason.BOUNDS_EXCEEDED)
        if (total > config.maximumTotalCiphertextBytes) {
            return encodeDenied(PersonalBackupWireDenyReason.BOUNDS_EXCEEDED)
        }
        val body = PersonalBackupWireBodyDto(
            manifestId = manifest.manifestId,
            manifestDigestSha256 = manifest.manifestDigest,
            previousLogicalManifestDigestSha256 = manifest.previousManifestDigest,
            previousWireManifestDigestSha256 = previousWireManifestDigestSha256,
            sequence = manifest.sequence,
            recoveryEpoch = manifest.recoveryEpoch,
            accountBindingDigestSha256 = manifest.accountBindingDigest,
            phoneBindingRevision = manifest.phoneBindingRevision,
            profileBindingDigestSha256 = binding.digestSha256,
            profileGeneration = binding.profileGeneration,
            createdAtEpochSeconds = manifest.createdAtEpochSeconds,
            itemCount = blobs.size,
            totalCiphertextBytes = total,
            items = blobs.map(PersonalBackupEncryptedBlobDescriptor::toDto),
        )
        // The digest covers only the body. Decode recomputes it the same way and compares it with
        // the envelope field.
        val digest = body.digestSha256()
        val payload = json.encodeToString(
            PersonalBackupWireEnvelopeDto.serializer(),
            PersonalBackupWireEnvelopeDto(manifestDigestSha256 = digest, body = body),
        )
        // The limit applies to UTF-8 bytes of the final payload, not to characters.
        if (payload.encodeToByteArray().size > config.maximumManifestBytes) {
            return encodeDenied(PersonalBackupWireDenyReason.BOUNDS_EXCEEDED)
        }
        return PersonalBackupWireEncodeDecision.Ready(payload, body.toDomain(digest))
    }

    fun decode(
        payload: String,
        expectedHead: PersonalBackupWireHeadFence,
    ): PersonalBackupWireDecodeDecision {
        if (!config.enabled) return PersonalBackupWireDecodeDecision.Disabled
        // The floor of two bytes is the smallest JSON object, "{}". Payloads with control
        // characters are refused before any parsing.
        if (payload.encodeToByteArray().size !in 2..config.maximumManifestBytes ||
            payload.any(Char::isISOControl)
        ) return decodeDenied(PersonalBackupWireDenyReason.BOUNDS_EXCEEDED)
        val envelope = runCatching {
            json.decodeFromString(PersonalBackupWireEnvelopeDto.serializer(), payload)
        }.getOrElse {
            return decodeDenied(PersonalBackupWireDenyReason.UNKNOWN_OR_NON_CANONICAL_FIELDS)
        }
        if (envelope.schemaVersion != 1) {
            return decodeDenied(PersonalBackupWireDenyReason.UNSUPPORTED_VERSION)
        }
        // Only the canonical encoding is accepted: re-encoding must reproduce the payload exactly.
        if (json.encodeToString(PersonalBackupWireEnvelopeDto.serializer(), envelope) != payload) {
            return decodeDenied(PersonalBackupWireDenyReason.UNKNOWN_OR_NON_CANONICAL_FIELDS)
        }
        val digest = envelope.body.digestSha256()
        if (envelope.manifestDigestSha256 != digest) {
            return decodeDenied(PersonalBackupWireDenyReason.DIGEST_MISMATCH)
        }
        // A body that decodes and matches its digest can still fail domain conversion.
        val manifest = runCatching { envelope.body.toDomain(digest) }.getOrElse {
            return decodeDenied(PersonalBackupWireDenyReason.INVALID_INPUT)
        }
        // Bounds are checked again because a decoded payload carries whatever counts it claims.
        if (manifest.itemCount !in 1..config.maximumItems ||
            manifest.totalCiphertextBytes > config.maximumTotalCiphertextBytes
        ) return decodeDenied(PersonalBackupWireDenyReason.BOUNDS_EXCEEDED)
        if (!matchesNextHead(
                profileBinding = manifest.profileBinding,
                sequence = manifest.sequence,
                previousWireManifestDigestSha256 = manifest.previousWireManifestDigestSha256,
                expectedHead = expectedHead,
            )
        ) return decodeDenied(PersonalBackupWireDenyReason.REPLAY_OR_FORK)
        return PersonalBackupWireDecodeDecision.Ready(manifest)
    }

    private fun PersonalBackupWireBodyDto.digestSha256(): String =
        SafetyReportPlatformDigest.sha256(json.encodeToString(
            PersonalBackupWireBodyDto.serializer(),
            this,
        ).encodeToByteArray())
}
