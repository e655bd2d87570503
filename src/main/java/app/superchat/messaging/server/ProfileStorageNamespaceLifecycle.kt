/*
 * Decides how a profile gets its storage namespace for a container lease and resource: disabled,
 * denied, reused, created, or cleared through a quarantine-then-purge barrier. When stored state
 * conflicts, plan records a barrier on a copy of the inventory. The caller runs the four ordered
 * steps, rescans storage, and hands both inventories and a receipt to acknowledgePurge, which
 * yields the inventory for the next plan call.
 */
package app.superchat.messaging.server

class ProfileStorageNamespaceLifecycle(
    private val config: ProfileStorageLifecycleConfig = ProfileStorageLifecycleConfig()
) {
    fun plan(
        container: ProfileContainerDecision,
        resource: ProfileScopedResource,
        inventory: ProfileStorageInventory
    ): ProfileStorageLifecycleDecision {
        if (!config.enabled) {
            return ProfileStorageLifecycleDecision.Disabled
        }
        // Only a Ready container supplies a lease; any other decision is denied before storage is
        // read.
        val lease = (container as? ProfileContainerDecision.Ready)?.lease
            ?: return ProfileStorageLifecycleDecision.Denied
        // A counter below 1 is refused, which matches reuse requiring a positive generation.
        if (inventory.nextGeneration < 1L) {
            return ProfileStorageLifecycleDecision.Denied
        }
        val requestedBinding = lease.bind(resource)
        // While a purge is pending, only the same binding may proceed, and it gets the identical
        // barrier back, so the purge is resumed instead of re-planned.
        inventory.pendingPurge?.let { pendingPurge ->
            if (pendingPurge.requestedBinding != requestedBinding) {
                return ProfileStorageLifecycleDecision.Denied
            }
            return purgeDecision(pendingPurge, inventory)
        }
        val activeNamespace = inventory.manifests.singleOrNull()?.namespace
        // Reuse needs exactly one manifest (singleOrNull gives null for zero or several), no
        // legacy state, a positive generation and the lease's approval.
        if (
            inventory.legacyUnscopedState == LegacyUnscopedProfileState.Absent &&
            activeNamespace != null &&
            activeNamespace.generation > 0L &&
            lease.canReuse(resource, activeNamespace.binding)
        ) {
            return ProfileStorageLifecycleDecision.Reuse(activeNamespace)
        }
        if (
            inventory.manifests.isEmpty() &&
            inventory.legacyUnscopedState == LegacyUnscopedProfileState.Absent
        ) {
            return ProfileStorageLifecycleDecision.Create(
                ProfileStorageNamespace(requestedBinding, inventory.nextGeneration)
            )
        }

        // With no manifests, as when only legacy state exists, this is 0; the MAX_VALUE check
        // keeps the +1 below from overflowing.
        val highestStoredGeneration = inventory.manifests.maxOfOrNull { it.namespace.generation } ?: 0L
        if (highestStoredGeneration == Long.MAX_VALUE) {
            return ProfileStorageLifecycleDecision.Denied
        }
        // The new generation sits above every stored one: counter 3 with stored generations 5 and
        // 7 gives max(3, 8) = 8.
        val barrier = ProfileStoragePurgeBarrier(
            requestedBinding = requestedBinding,
            conflictingNamespaces = inventory.manifests.map { it.namespace },
            purgeLegacyUnscopedState = inventory.legacyUnscopedState == LegacyUnscopedProfileState.Present,
            nextGeneration = maxOf(inventory.nextGeneration, highestStoredGeneration + 1L)
        )
        return purgeDecision(
            barrier = barrier,
            inventory = inventory.copy(pendingPurge = barrier)
        )
    }

    fun acknowledgePurge(
        quarantinedInventory: ProfileStorageInventory,
        receipt: ProfileStoragePurgeReceipt,
        rescannedInventory: ProfileStorageInventory
    ): ProfileStorageInventory? {
        if (!config.enabled) {
            return null
        }
        val pendingPurge = quarantinedInventory.pendingPurge ?: return null
        // Every step must be reported done for this exact barrier, and the rescan must show
        // nothing left; otherwise nothing is acknowledged.
        if (
            receipt.barrier != pendingPurge ||
            !receipt.writersFenced ||
            !receipt.handlesClosed ||
            !receipt.quarantineCompleted ||
            !receipt.purgeCompleted ||
            rescannedInventory.manifests.isNotEmpty() ||
            rescannedInventory.legacyUnscopedState != LegacyUnscopedProfileState.Absent ||
            rescannedInventory.pendingPurge != null
        ) {
            return null
        }
        // Only the barrier's counter carries over, so later namespaces are numbered above every
        // purged one.
        return ProfileStorageInventory(nextGeneration = pendingPurge.nextGeneration)
    }

    private fun purgeDecision(
        barrier: ProfileStoragePurgeBarrier,
        inventory: ProfileStorageInventory
    ): ProfileStorageLifecycleDecision.QuarantineThenPurge {
        return ProfileStorageLifecycleDecision.QuarantineThenPurge(
            barrier = barrier,
            orderedSteps = RequiredPurgeOrder,
            inventoryWithBarrier = inventory.copy(pendingPurge = barrier)
        )
    }

    private companion object {
        /**
         * acknowledgePurge expects one receipt flag per step.
         */
        val RequiredPurgeOrder = listOf(
            ProfileStoragePurgeStep.FenceWriters,
            ProfileStoragePurgeStep.CloseHandles,
            ProfileStoragePurgeStep.Quarantine,
            ProfileStoragePurgeStep.Purge
        )
    }
}
