/*
 * Maps a storage lifecycle decision, plus an optional purge receipt, to the one command an adapter
 * should run next. next checks the config flag, then branches on the decision type. Only
 * QuarantineThenPurge accepts a receipt; nextPurgeCommand validates it and picks the earliest
 * unfinished step. The class keeps no state beyond config, so each call is decided from its
 * arguments alone.
 */
package app.superchat

import app.superchat.messaging.server.ProfileStorageLifecycleDecision
import app.superchat.messaging.server.ProfileStoragePurgeReceipt
import app.superchat.messaging.server.ProfileStoragePurgeStep

/**
 * Flag-gated, pure adapter-command coordinator. It never performs filesystem work; adapters execute
 * one returned step at a time and submit a monotonic receipt before asking for the next command.
 */
class ProfileStorageCoordinator(
    private val config: ProfileStorageCoordinatorConfig = ProfileStorageCoordinatorConfig(),
) {
    /**
     * Any decision type not matched by the branches below throws NoWhenBranchMatchedException.
     */
    fun next(
        decision: ProfileStorageLifecycleDecision,
        receipt: ProfileStoragePurgeReceipt? = null,
    ): ProfileStorageAdapterCommand =
        when {
            // The flag is checked first, so a disabled config returns Disabled even for a Denied
            // decision.
            !config.enabled -> ProfileStorageAdapterCommand.Disabled
            decision == ProfileStorageLifecycleDecision.Disabled -> ProfileStorageAdapterCommand.Disabled
            decision == ProfileStorageLifecycleDecision.Denied -> ProfileStorageAdapterCommand.Denied
            // Passing a receipt with Create or Reuse yields Denied instead of Create or Open.
            decision is ProfileStorageLifecycleDecision.Create ->
                if (receipt == null)
                    ProfileStorageAdapterCommand.Create(decision.namespace)
                else
                    ProfileStorageAdapterCommand.Denied
            decision is ProfileStorageLifecycleDecision.Reuse ->
                if (receipt == null)
                    ProfileStorageAdapterCommand.Open(decision.namespace)
                else
                    ProfileStorageAdapterCommand.Denied
            decision is ProfileStorageLifecycleDecision.QuarantineThenPurge ->
                nextPurgeCommand(decision, receipt)
            else -> throw NoWhenBranchMatchedException()
        }

    private fun nextPurgeCommand(
        decision: ProfileStorageLifecycleDecision.QuarantineThenPurge,
        receipt: ProfileStoragePurgeReceipt?,
    ): ProfileStorageAdapterCommand {
        // Denies unless the decision lists exactly FenceWriters, CloseHandles, Quarantine, Purge
        // in that order, and its inventory's pending purge equals its barrier.
        if (
            decision.orderedSteps != RequiredPurgeOrder ||
                decision.inventoryWithBarrier.pendingPurge != decision.barrier
        ) {
            return ProfileStorageAdapterCommand.Denied
        }
        // With no receipt, the first command is always FenceWriters.
        if (receipt == null) {
            return ProfileStorageAdapterCommand.ExecutePurgeStep(
                barrier = decision.barrier,
                step = ProfileStoragePurgeStep.FenceWriters,
            )
        }
        // A receipt for another barrier, or one with a later flag set while an earlier flag is
        // not, is denied.
        if (receipt.barrier != decision.barrier || !receipt.isMonotonic()) {
            return ProfileStorageAdapterCommand.Denied
        }
        // Returns the earliest step whose flag is false; for example, writersFenced true and
        // handlesClosed false yields CloseHandles.
        return when {
            !receipt.writersFenced ->
                ProfileStorageAdapterCommand.ExecutePurgeStep(decision.barrier, ProfileStoragePurgeStep.FenceWriters)
            !receipt.handlesClosed ->
                ProfileStorageAdapterCommand.ExecutePurgeStep(decision.barrier, ProfileStoragePurgeStep.CloseHandles)
            !receipt.quarantineCompleted ->
                ProfileStorageAdapterCommand.ExecutePurgeStep(decision.barrier, ProfileStoragePurgeStep.Quarantine)
            !receipt.purgeCompleted ->
                ProfileStorageAdapterCommand.ExecutePurgeStep(decision.barrier, ProfileStoragePurgeStep.Purge)
            else -> ProfileStorageAdapterCommand.SubmitPurgeReceipt(receipt)
        }
    }

    /**
     * Each completed flag requires all the earlier ones; for example, purgeCompleted true with
     * quarantineCompleted false fails.
     */
    private fun ProfileStoragePurgeReceipt.isMonotonic(): Boolean =
        (!handlesClosed || writersFenced) &&
            (!quarantineCompleted || writersFenced && handlesClosed) &&
            (!purgeCompleted || writersFenced && quarantineCompleted && handlesClosed)

    private companion object {
        // Compared with == against decision.orderedSteps, so both the elements and their order
        // must match.
        val RequiredPurgeOrder = listOf(
            ProfileStoragePurgeStep.FenceWriters,
            ProfileStoragePurgeStep.CloseHandles,
            ProfileStoragePurgeStep.Quarantine,
            ProfileStoragePurgeStep.Purge,
        )
    }
}
