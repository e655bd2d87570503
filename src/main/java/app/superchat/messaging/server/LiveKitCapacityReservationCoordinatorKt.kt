/*
 * Matches a reservation proposal to a LiveKit pool selection, building its binding on a full match
 * and returning null on any mismatch.
 */
@file:JvmName("LiveKitCapacityReservationCoordinatorKt")

package app.superchat.messaging.server

fun ProfileCapacityPoolSelection.bindingFor(
    proposal: LiveKitCapacityReservation,
): LiveKitCapacityBinding? {
    if (resource != CapacityPoolResource.LIVEKIT) return null
    if (product != SpaceProduct.Corp || scope.product != SpaceProduct.Corp) return null
    // Both revisions must be positive, so a zero policy revision yields null.
    if (
        scope.tenantId != proposal.tenantId ||
        scope.deploymentId != proposal.deploymentId ||
        poolId.value != proposal.poolId ||
        topologyRevision <= 0L ||
        proposal.expectedPolicyRevision <= 0L
    ) {
        return null
    }
    return LiveKitCapacityBinding(
        tenantId = scope.tenantId,
        spaceId = scope.spaceId,
        deploymentId = scope.deploymentId,
        product = product,
        poolId = poolId.value,
        topologyRevision = topologyRevision,
        policyRevision = proposal.expectedPolicyRevision,
    )
}

/**
 * The whole string must be 16 to 96 letters, digits, underscores or hyphens;
 * LiveKitCapacityReservationKey.parse uses it.
 */
internal val LiveKitCapacityReservationKeyPattern: Regex = Regex("^[A-Za-z0-9_-]{16,96}$")
