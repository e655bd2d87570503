/*
 * Sealed set of commands that ProfileStorageCoordinator.next returns, so a when over them can be
 * exhaustive without an else branch.
 */
package app.superchat

import app.superchat.messaging.server.ProfileStorageNamespace
import app.superchat.messaging.server.ProfileStoragePurgeBarrier
import app.superchat.messaging.server.ProfileStoragePurgeReceipt
import app.superchat.messaging.server.ProfileStoragePurgeStep

/** One storage command for an adapter to execute. */
sealed interface ProfileStorageAdapterCommand {
    /** Returned when the coordinator or the lifecycle decision is disabled. */
    data object Disabled : ProfileStorageAdapterCommand
    /**
     * Returned for a Create decision only when no receipt is passed.
     */
    data class Create(val namespace: ProfileStorageNamespace) : ProfileStorageAdapterCommand
    /**
     * Returned for a Reuse decision only when no receipt is passed.
     */
    data class Open(val namespace: ProfileStorageNamespace) : ProfileStorageAdapterCommand
    /**
     * One purge step tied to the decision's barrier.
     */
    data class ExecutePurgeStep(
        val barrier: ProfileStoragePurgeBarrier,
        val step: ProfileStoragePurgeStep,
    ) : ProfileStorageAdapterCommand
    /**
     * Echoes a receipt that has all four purge flags set.
     */
    data class SubmitPurgeReceipt(val receipt: ProfileStoragePurgeReceipt) : ProfileStorageAdapterCommand
    /**
     * Returned for a Denied decision and for any receipt, step order or barrier that fails the
     * coordinator's checks.
     */
    data object Denied : ProfileStorageAdapterCommand
}
