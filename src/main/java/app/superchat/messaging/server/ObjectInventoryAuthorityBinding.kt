/*
 * Ties one S3 capacity-pool scope to a bucket name and an exact prefix, and can only be built
 * through the validating factory. Callers use matches to test whether a pool selection has the
 * same inventory scope. The config uses authorityKey to detect duplicate bindings.
 */
package app.superchat.messaging.server

class ObjectInventoryAuthorityBinding private constructor(
    internal val scope: UsageScopeAuthority,
    val bucketName: String,
    val exactPrefix: String,
) {
    /**
     * Returns false for any non-S3 selection; otherwise it compares the scopes with
     * sameInventoryScopeAs.
     */
    internal fun matches(selection: ProfileCapacityPoolSelection): Boolean =
        selection.resource == CapacityPoolResource.S3 &&
            scope.sameInventoryScopeAs(UsageScopeAuthority.from(selection))

    // Scope fields joined with the ASCII unit separator.
    internal fun authorityKey(): String =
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
        ).joinToString(separator = "\u001F")

    companion object {
        fun from(
            selection: ProfileCapacityPoolSelection,
            bucketName: String,
            exactPrefix: String,
        ): ObjectInventoryAuthorityBinding {
            // Each check throws IllegalArgumentException with the shown code, so an invalid
            // resource, bucket or prefix never produces a binding.
            require(selection.resource == CapacityPoolResource.S3) { "object_inventory_resource_invalid" }
            require(ProviderBucketName.matches(bucketName)) { "object_inventory_bucket_invalid" }
            require(exactPrefix.isExactInventoryPrefix()) { "object_inventory_prefix_invalid" }
            return ObjectInventoryAuthorityBinding(
                scope = UsageScopeAuthority.from(selection),
                bucketName = bucketName,
                exactPrefix = exactPrefix,
            )
        }
    }
}
