/*
 * Ties a reconciliation snapshot to one S3 capacity-pool scope and one bucket name. The binding
 * yields a separator-joined key and a SHA-256 digest built from its scope fields, and it can check
 * whether a pool selection falls in the same scope.
 */
package app.superchat.messaging.server

class ObjectStorageSnapshotBinding private constructor(
    internal val scope: UsageScopeAuthority,
    val bucketName: String,
) {
    /**
     * Compares scope only, so a selection with the same scope still matches even when the bucket
     * differs.
     */
    internal fun matches(selection: ProfileCapacityPoolSelection): Boolean =
        scope.sameScopeAs(UsageScopeAuthority.from(selection))

    // Fields are joined with the ASCII unit separator so values cannot run into each other.
    internal fun authorityKey(): String =
        authorityFields().joinToString(separator = "\u001F")

    /**
     * Hashes the bytes of a version label, then the authority fields, then the bucket name.
     * Changing any of these values, or their order, gives a different digest.
     */
    fun authorityBindingDigest(): String =
        SafetyReportPlatformDigest.sha256(
            (listOf("object-storage-snapshot-authority-v1") +
                authorityFields() +
                bucketName)
                .joinToString(separator = "\u001F")
                .encodeToByteArray(),
        )

    /**
     * The field order fixes both the key and the digest, so reordering fields breaks existing
     * values.
     */
    private fun authorityFields(): List<String> =
        listOf(
            scope.tenantId,
            scope.spaceId,
            scope.product.name,
            scope.edition.name,
            scope.deploymentId,
            scope.poolId,
            scope.resource.name,
            scope.policyRevision.toString(),
            scope.topologyRevision.toString(),
        )

    companion object {
        fun from(
            selection: ProfileCapacityPoolSelection,
            bucketName: String,
        ): ObjectStorageSnapshotBinding {
            // Rejects every capacity resource except S3 before any scope is built.
            require(selection.resource == CapacityPoolResource.S3) {
                "object_storage_reconciliation_resource_invalid"
            }
            // Rejects the bucket name unless ProviderBucketName accepts it.
            require(ProviderBucketName.matches(bucketName)) {
                "object_storage_reconciliation_bucket_invalid"
            }
            return ObjectStorageSnapshotBinding(
                scope = UsageScopeAuthority.from(selection),
                bucketName = bucketName,
            )
        }
    }
}
