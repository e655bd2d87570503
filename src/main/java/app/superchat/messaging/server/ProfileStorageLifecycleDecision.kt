/*
 * Enumerates lifecycle outcomes: disabled, denied, reuse or create a namespace, or quarantine then
 * purge.
 */
package app.superchat.messaging.server

sealed interface ProfileStorageLifecycleDecision {
    data object Disabled : ProfileStorageLifecycleDecision

    data object Denied : ProfileStorageLifecycleDecision

    class Reuse(
        val namespace: ProfileStorageNamespace,
    ) : ProfileStorageLifecycleDecision

    class Create(
        val namespace: ProfileStorageNamespace,
    ) : ProfileStorageLifecycleDecision

    /**
     * Pairs the purge barrier with its purge steps in their required order and an inventory that
     * already records that barrier.
     */
    class QuarantineThenPurge(
        val barrier: ProfileStoragePurgeBarrier,
        val orderedSteps: List<ProfileStoragePurgeStep>,
        val inventoryWithBarrier: ProfileStorageInventory,
    ) : ProfileStorageLifecycleDecision
}
