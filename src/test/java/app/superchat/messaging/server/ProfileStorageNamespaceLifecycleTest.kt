/*
 * Follows a profile-scoped message-cache namespace through ProfileStorageNamespaceLifecycle, and
 * the steps must run in this order. Legacy unscoped state first yields a quarantine-then-purge
 * plan whose barrier is written into the returned inventory. Replanning from that inventory
 * resumes the same purge. acknowledgePurge clears the barrier only once a receipt reports the
 * purge complete. Only then does plan create a namespace, and once that namespace is recorded,
 * plan reuses it.
 */
package app.superchat.messaging.server

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ProfileStorageNamespaceLifecycleTest {
    private val lifecycle = ProfileStorageNamespaceLifecycle(ProfileStorageLifecycleConfig(enabled = true))
    /**
     * The container comes from a policy enabled for tenant-01 and opened with testContext. The
     * last assertion swaps in the Denied decision instead.
     */
    private val container = ProfileContainerPolicy(ProfileContainerPolicyConfig(true, setOf("tenant-01"))).open(testContext)
    private val resource = ProfileScopedResource.MESSAGE_CACHE

    @Test
    fun legacyStateIsQuarantinedAndPurgedBeforeAFreshNamespaceIsCreated() {
        // nextGeneration 4 is the generation the namespace created later must carry.
        val legacy = ProfileStorageInventory(legacyUnscopedState = LegacyUnscopedProfileState.Present, nextGeneration = 4)
        val purge = lifecycle.plan(container, resource, legacy) as ProfileStorageLifecycleDecision.QuarantineThenPurge
        assertEquals(
            listOf(ProfileStoragePurgeStep.FenceWriters, ProfileStoragePurgeStep.CloseHandles, ProfileStoragePurgeStep.Quarantine, ProfileStoragePurgeStep.Purge),
            purge.orderedSteps,
        )
        assertEquals(purge.barrier, purge.inventoryWithBarrier.pendingPurge)
        // A replan from the stored inventory resumes the same purge.
        assertEquals(purge.barrier, (lifecycle.plan(container, resource, purge.inventoryWithBarrier) as ProfileStorageLifecycleDecision.QuarantineThenPurge).barrier)

        val partial = ProfileStoragePurgeReceipt(purge.barrier, true, true, true, purgeCompleted = false)
        // A receipt with purgeCompleted false, even with its other three flags true, leaves the
        // barrier in place and returns null.
        assertNull(lifecycle.acknowledgePurge(purge.inventoryWithBarrier, partial, ProfileStorageInventory()))
        val cleared = lifecycle.acknowledgePurge(purge.inventoryWithBarrier, partial.copy(purgeCompleted = true), ProfileStorageInventory())!!
        // The cleared inventory keeps nextGeneration 4, so Create uses generation 4.
        val created = lifecycle.plan(container, resource, cleared) as ProfileStorageLifecycleDecision.Create
        assertEquals(4L, created.namespace.generation)

        val stored = ProfileStorageInventory(listOf(ProfileStorageNamespaceManifest(created.namespace)), nextGeneration = 5)
        // The stored manifest holds the created namespace, so plan returns that same instance
        // instead of creating generation 5.
        assertSame(created.namespace, (lifecycle.plan(container, resource, stored) as ProfileStorageLifecycleDecision.Reuse).namespace)
        assertSame(ProfileStorageLifecycleDecision.Denied, lifecycle.plan(ProfileContainerDecision.Denied, resource, stored))
    }
}
