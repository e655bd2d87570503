/*
 * Checks that ObjectStorageProvenanceSealPolicy authorizes a seal only for a capacity pool bound
 * to a bucket in its config. The manifest digest must not depend on row order, and the policy
 * refuses foreign pools, duplicate objects and rows of a kind it does not seal. row derives both
 * digests from one character, so two rows built from the same character name the same object.
 */
package app.superchat.messaging.server

import org.junit.Assert.assertEquals
import org.junit.Test

class ObjectStorageProvenanceSealPolicyTest {
    /**
     * The !! makes a pool id that fails to parse throw at construction instead of producing a
     * selection.
     */
    private fun selection(pool: String) =
        ProfileCapacityPoolSelection(testScope, SpaceProduct.Personal, CapacityPoolResource.S3, CapacityPoolId.parse(pool)!!, 1)

    private val selection = selection("s3-pool-01")
    private val policy = ObjectStorageProvenanceSealPolicy(
        ObjectStorageProvenanceSealConfig(true, setOf("tenant-01"), listOf(ObjectStorageSnapshotBinding.from(selection, "media-bucket"))),
    )

    /**
     * The reference digest is 64 copies of key, and the fingerprint is 63 copies followed by "0",
     * so 'a' and 'b' give distinct, fixed-length values.
     */
    private fun row(key: Char, bytes: Long, kind: StoredObjectKind = StoredObjectKind.ATTACHMENT_BODY) = ObjectStorageProvenanceSealRow(
        sourceReferenceDigest = "$key".repeat(64),
        keyFingerprintSha256 = "$key".repeat(63) + "0",
        kind = kind, state = DatabaseStoredObjectState.READY, bytes = bytes, contentSha256Base64Url = "c".repeat(43),
    )

    /**
     * The manifest revision, source watermark and seal time are fixed, so two calls differ only in
     * their rows and target pool.
     */
    private fun authorize(rows: List<ObjectStorageProvenanceSealRow>, target: ProfileCapacityPoolSelection = selection) =
        policy.authorize(target, manifestRevision = 2, sourceWatermark = 0, sealedAtEpochSeconds = 1_000, rows = rows)

    @Test
    fun boundPoolSealsRowsIntoAnOrderIndependentManifest() {
        val rows = listOf(row('a', 10), row('b', 20))
        val sealed = (authorize(rows) as ObjectStorageProvenanceSealDecision.Authorized).request
        assertEquals("media-bucket", sealed.bucketName)
        // Reversing the rows leaves the digest unchanged, so the policy must order rows
        // canonically before hashing.
        assertEquals(sealed.manifestDigest, (authorize(rows.reversed()) as ObjectStorageProvenanceSealDecision.Authorized).request.manifestDigest)
    }

    @Test
    fun foreignPoolDuplicatesAndInvalidRowsAreDenied() {
        fun reason(decision: ObjectStorageProvenanceSealDecision) = (decision as ObjectStorageProvenanceSealDecision.Denied).reason
        assertEquals(ObjectStorageProvenanceSealDenyReason.OUTSIDE_AUTHORITY, reason(authorize(listOf(row('a', 1)), selection("s3-pool-02"))))
        // Both rows use key 'a' and differ only in size, which is enough for DUPLICATE_OBJECT.
        assertEquals(ObjectStorageProvenanceSealDenyReason.DUPLICATE_OBJECT, reason(authorize(listOf(row('a', 1), row('a', 2)))))
        // A PRIVACY_EXPORT row is rejected as ROW_INVALID while an ATTACHMENT_BODY row passes, so
        // the stored object kind alone decides it.
        assertEquals(
            ObjectStorageProvenanceSealDenyReason.ROW_INVALID,
            reason(authorize(listOf(row('a', 1, StoredObjectKind.PRIVACY_EXPORT)))),
        )
    }
}
