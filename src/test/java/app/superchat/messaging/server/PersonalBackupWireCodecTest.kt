/*
 * Round-trips a one-item personal backup manifest through PersonalBackupWireCodec and checks what
 * decode refuses. encode takes the manifest, a verified recovery authority, a map from item id to
 * a number and the current head fence, and it returns a payload string. decode checks that payload
 * against a head fence. Both refuse a manifest that does not extend the head, and a codec built
 * without config reports Disabled.
 */
package app.superchat.messaging.server

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PersonalBackupWireCodecTest {
    private val codec = PersonalBackupWireCodec(PersonalBackupWireConfig(enabled = true))
    private val authority = VerifiedPersonalRecoveryAuthority(
        accountBindingDigest = "b".repeat(43), phoneBindingRevision = 1, phoneBindingActive = true,
        recoveryEpoch = 1, targetSessionFence = OpaquePushSessionFence.parse("f".repeat(43))!!,
        targetSessionGeneration = 2, scope = testScope, checkedAtEpochSeconds = 900, validUntilEpochSeconds = 2_000,
    )
    /**
     * The empty head has sequence 0 and no digest, so only a first manifest with no previous
     * digest fits after it.
     */
    private val emptyHead = PersonalBackupWireHeadFence(PersonalBackupWireProfileBinding.from(testScope, 2, 1), 0, null)
    /**
     * sequence 1 with previousManifestDigest null is the first link in the chain, matching
     * emptyHead.
     */
    private val manifest = PersonalBackupManifest(
        manifestId = "m".repeat(43), manifestDigest = "d".repeat(43), previousManifestDigest = null,
        sequence = 1, recoveryEpoch = 1, accountBindingDigest = "b".repeat(43), phoneBindingRevision = 1,
        scope = testScope, createdAtEpochSeconds = 1_000,
        keyWrap = PersonalBackupKeyWrap(PersonalRecoveryMethod.ExistingTrustedDeviceTransfer, "w".repeat(43), null, null, null, null),
        items = listOf(
            PersonalBackupCandidate(
                itemId = "item-0000000000001", dataClass = PersonalBackupDataClass.PersonalContent, scope = testScope,
                ciphertextDigest = "c".repeat(43), ciphertextBytes = 10,
                retentionAuthority = PersonalBackupRetentionAuthority.V060MessageSnapshot,
            ),
        ),
    )

    private fun encode(head: PersonalBackupWireHeadFence = emptyHead) =
        codec.encode(manifest, authority, null, mapOf("item-0000000000001" to 4L), head)

    @Test
    fun encodedManifestDecodesToTheSameDigest() {
        val encoded = encode() as PersonalBackupWireEncodeDecision.Ready
        val decoded = codec.decode(encoded.payload, emptyHead) as PersonalBackupWireDecodeDecision.Ready
        // The encoded and the decoded manifest are compared by digestSha256, not by object
        // equality.
        assertEquals(encoded.manifest.digestSha256(), decoded.manifest.digestSha256())
        assertEquals(1, decoded.manifest.itemCount)
    }

    @Test
    fun nonCanonicalTamperedOrReplayedPayloadsAreDenied() {
        val payload = (encode() as PersonalBackupWireEncodeDecision.Ready).payload
        fun reason(text: String, head: PersonalBackupWireHeadFence = emptyHead) =
            (codec.decode(text, head) as PersonalBackupWireDecodeDecision.Denied).reason
        // A single trailing space makes the text non-canonical, so decode rejects any payload that
        // differs from the encoder's exact output.
        assertEquals(PersonalBackupWireDenyReason.UNKNOWN_OR_NON_CANONICAL_FIELDS, reason("$payload "))
        // Editing ciphertextBytes from 10 to 11 gives JSON that is still canonical, but it no
        // longer matches the manifest digest.
        assertEquals(PersonalBackupWireDenyReason.DIGEST_MISMATCH, reason(payload.replace("\"ciphertextBytes\":10", "\"ciphertextBytes\":11")))
        // This head is already at sequence 1 with a digest, so a manifest at sequence 1 with no
        // previous digest would replay or fork the chain.
        val advanced = PersonalBackupWireHeadFence(emptyHead.profileBinding, 1, "a".repeat(64))
        assertEquals(PersonalBackupWireDenyReason.REPLAY_OR_FORK, reason(payload, advanced))
        // encode applies the same head check before producing a payload.
        assertEquals(PersonalBackupWireDenyReason.REPLAY_OR_FORK, (encode(advanced) as PersonalBackupWireEncodeDecision.Denied).reason)
        // The codec built with no arguments reports Disabled instead of decoding.
        assertSame(PersonalBackupWireDecodeDecision.Disabled, PersonalBackupWireCodec().decode(payload, emptyHead))
    }
}
