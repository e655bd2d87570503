/*
 * Runs the message-cache storage lifecycle for one profile. It checks the config and container
 * gates first, then scans the adapter's inventory and asks the namespace lifecycle for a plan. A
 * plan either opens a namespace or drives a quarantine-then-purge, and both paths get their
 * adapter command from the coordinator. A purge recovers the barrier's progress, submits a
 * receipt, rescans, and reports completion only after the lifecycle and the adapter both
 * acknowledge it. Cancellation is checked before each adapter step and rethrown, and any other
 * exception becomes Denied.
 */
package app.superchat

import app.superchat.messaging.server.ProfileContainerDecision
import app.superchat.messaging.server.ProfileScopedResource
import app.superchat.messaging.server.ProfileStorageLifecycleDecision
import app.superchat.messaging.server.ProfileStorageNamespace
import app.superchat.messaging.server.ProfileStorageNamespaceLifecycle
import app.superchat.messaging.server.ProfileStoragePurgeBarrier
import app.superchat.messaging.server.ProfileStoragePurgeReceipt

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class AndroidProfileCacheLifecycleRunner(
    private val adapter: AndroidProfileCacheStorageAdapter,
    private val lifecycle: ProfileStorageNamespaceLifecycle,
    private val coordinator: ProfileStorageCoordinator,
    private val config: AndroidProfileCacheLifecycleRunnerConfig = AndroidProfileCacheLifecycleRunnerConfig(),
) : AndroidProfileCacheLifecycleExecution {
    override suspend fun run(
        request: AndroidProfileCacheLifecycleRequest,
    ): AndroidProfileCacheLifecycleResult {
        // The default config has enabled set to false, so a runner built without an explicit
        // config returns Disabled before it touches the adapter or the lifecycle.
        if (!config.enabled) return AndroidProfileCacheLifecycleResult.Disabled
        return try {
            currentCoroutineContext().ensureActive()
            // Only a Ready container goes on to the scan. Disabled and Denied return from inside
            // the try as they are.
            when (request.container) {
                ProfileContainerDecision.Disabled -> return AndroidProfileCacheLifecycleResult.Disabled
                ProfileContainerDecision.Denied -> return AndroidProfileCacheLifecycleResult.Denied
                is ProfileContainerDecision.Ready -> Unit
            }
            // The same authoritative namespace and barrier lists are passed again to the rescan
            // after a purge.
            val inventoryResult = adapter.scanInventory(
                authoritativeNamespaces = request.authoritativeNamespaces,
                authoritativeBarriers = request.authoritativeBarriers,
            )
            val inventory = when (inventoryResult) {
                AndroidProfileCacheInventoryResult.Disabled -> {
                    return AndroidProfileCacheLifecycleResult.Disabled
                }

                AndroidProfileCacheInventoryResult.Denied -> {
                    return AndroidProfileCacheLifecycleResult.Denied
                }

                is AndroidProfileCacheInventoryResult.Ready -> inventoryResult.inventory
            }
            // Checked again so that a cancellation during the scan stops the run before planning.
            currentCoroutineContext().ensureActive()
            // Create and Reuse both go through open with the coordinator's command. For
            // QuarantineThenPurge, a durable purge is expected only when the scanned inventory
            // already carried a pending purge.
            when (
                val decision = lifecycle.plan(
                    container = request.container,
                    resource = ProfileScopedResource.MESSAGE_CACHE,
                    inventory = inventory,
                )
            ) {
                ProfileStorageLifecycleDecision.Disabled -> {
                    AndroidProfileCacheLifecycleResult.Disabled
                }

                ProfileStorageLifecycleDecision.Denied -> {
                    AndroidProfileCacheLifecycleResult.Denied
                }

                is ProfileStorageLifecycleDecision.Create ->
                    open(decision.namespace, coordinator.next(decision))

                is ProfileStorageLifecycleDecision.Reuse ->
                    open(decision.namespace, coordinator.next(decision))

                is ProfileStorageLifecycleDecision.QuarantineThenPurge ->
                    purge(
                        decision = decision,
                        durablePurgeExpected = inventory.pendingPurge != null,
                        authoritativeNamespaces = request.authoritativeNamespaces,
                        authoritativeBarriers = request.authoritativeBarriers,
                    )
            }
        } catch (exception: CancellationException) {
            // This catch must stay above the generic Exception catch. CancellationException is
            // itself an Exception, so the later catch would otherwise turn cancellation into
            // Denied.
            throw exception
        } catch (exception: Exception) {
            // Any other failure in scanning, planning, the coordinator or the adapter is reported
            // as Denied and not propagated.
            AndroidProfileCacheLifecycleResult.Denied
        }
    }

    /**
     * Only an Opened result becomes Ready, pairing the planned namespace with the adapter's
     * handle. Any other result goes through the storage mapper, so a PurgeProgress here becomes
     * PurgeProgress with its receipt.
     */
    private suspend fun open(
        namespace: ProfileStorageNamespace,
        command: ProfileStorageAdapterCommand,
    ): AndroidProfileCacheLifecycleResult {
        currentCoroutineContext().ensureActive()
        return when (val result = adapter.execute(command)) {
            is AndroidProfileCacheStorageResult.Opened ->
                AndroidProfileCacheLifecycleResult.Ready(
                    namespace = namespace,
                    handle = result.handle,
                )

            else -> result.toLifecycleResult()
        }
    }

    private suspend fun purge(
        decision: ProfileStorageLifecycleDecision.QuarantineThenPurge,
        durablePurgeExpected: Boolean,
        authoritativeNamespaces: List<ProfileStorageNamespace>,
        authoritativeBarriers: List<ProfileStoragePurgeBarrier>,
    ): AndroidProfileCacheLifecycleResult {
        currentCoroutineContext().ensureActive()
        // The adapter's recovery reports what is already known about this barrier, and the result
        // becomes the receipt the coordinator sees.
        val observedReceipt = when (val result = adapter.recover(decision.barrier)) {
            AndroidProfileCacheStorageResult.Disabled -> {
                return AndroidProfileCacheLifecycleResult.Disabled
            }

            // Denied is fatal only when the scan showed a pending purge. Otherwise there is
            // nothing to recover, so the coordinator gets a null receipt.
            AndroidProfileCacheStorageResult.Denied -> {
                if (durablePurgeExpected) {
                    return AndroidProfileCacheLifecycleResult.Denied
                }
                null
            }

            is AndroidProfileCacheStorageResult.PurgeProgress -> result.receipt
            // A finished purge is turned into a receipt for this barrier with all four flags set
            // to true.
            AndroidProfileCacheStorageResult.PurgeComplete ->
                ProfileStoragePurgeReceipt(
                    barrier = decision.barrier,
                    writersFenced = true,
                    handlesClosed = true,
                    quarantineCompleted = true,
                    purgeCompleted = true,
                )

            is AndroidProfileCacheStorageResult.Opened -> {
                // An open handle during purge recovery does not fit a purge, so it ends as Denied.
                return AndroidProfileCacheLifecycleResult.Denied
            }
        }
        currentCoroutineContext().ensureActive()
        // The coordinator picks the next step from the decision and the observed receipt, and only
        // a SubmitPurgeReceipt step continues past the check below.
        val command = coordinator.next(decision, observedReceipt)
        val submittedReceipt = command is ProfileStorageAdapterCommand.SubmitPurgeReceipt
        val adapterResult = adapter.execute(
            command = command,
            priorReceipt = observedReceipt.takeUnless { submittedReceipt },
        )
        // Any other command, or a submit that did not end in PurgeComplete, ends here. For
        // example, a PurgeProgress result is returned to the caller as PurgeProgress.
        if (!submittedReceipt || adapterResult != AndroidProfileCacheStorageResult.PurgeComplete) {
            return adapterResult.toLifecycleResult()
        }
        currentCoroutineContext().ensureActive()
        // The rescan must come back Ready. Disabled and Denied from it map to the same lifecycle
        // values.
        val inventory = when (val result = adapter.scanInventory(
            authoritativeNamespaces = authoritativeNamespaces,
            authoritativeBarriers = authoritativeBarriers,
        )) {
            is AndroidProfileCacheInventoryResult.Ready -> result.inventory
            else -> return result.toLifecycleResult()
        }
        // The rescanned inventory is acknowledged without its pending purge.
        val ownerView = lifecycle.acknowledgePurge(
            quarantinedInventory = decision.inventoryWithBarrier,
            receipt = command.receipt,
            rescannedInventory = inventory.copy(pendingPurge = null),
        ) ?: return AndroidProfileCacheLifecycleResult.Denied
        // If acknowledgePurge returned null, the result is already Denied. Completion also needs
        // the owner view's next generation to equal the barrier's. Because of &&, the adapter's
        // authoritative acknowledgment is asked for only when the generations match, and a false
        // from it also yields Denied.
        return if (ownerView.nextGeneration == decision.barrier.nextGeneration &&
            adapter.acknowledgeAuthoritativePurge(command.receipt)
        ) {
            AndroidProfileCacheLifecycleResult.PurgeComplete
        } else {
            AndroidProfileCacheLifecycleResult.Denied
        }
    }

    /**
     * purge calls this only for Disabled and Denied. Ready maps to Denied so the expression still
     * covers every case.
     */
    private fun AndroidProfileCacheInventoryResult.toLifecycleResult():
        AndroidProfileCacheLifecycleResult = when (this) {
        AndroidProfileCacheInventoryResult.Disabled ->
            AndroidProfileCacheLifecycleResult.Disabled

        AndroidProfileCacheInventoryResult.Denied ->
            AndroidProfileCacheLifecycleResult.Denied

        is AndroidProfileCacheInventoryResult.Ready ->
            AndroidProfileCacheLifecycleResult.Denied
    }

    /**
     * Opened maps to Denied, so open is the only place a handle becomes Ready. PurgeProgress keeps
     * its receipt when it is mapped.
     */
    private fun AndroidProfileCacheStorageResult.toLifecycleResult():
        AndroidProfileCacheLifecycleResult = when (this) {
        AndroidProfileCacheStorageResult.Disabled ->
            AndroidProfileCacheLifecycleResult.Disabled

        AndroidProfileCacheStorageResult.Denied ->
            AndroidProfileCacheLifecycleResult.Denied

        is AndroidProfileCacheStorageResult.Opened ->
            AndroidProfileCacheLifecycleResult.Denied

        is AndroidProfileCacheStorageResult.PurgeProgress ->
            AndroidProfileCacheLifecycleResult.PurgeProgress(receipt)

        AndroidProfileCacheStorageResult.PurgeComplete ->
            AndroidProfileCacheLifecycleResult.PurgeComplete
    }
}
