/*
 * Holds namespace manifests, legacy state, the next generation and an optional purge barrier; the
 * defaults give an empty inventory.
 */
package app.superchat.messaging.server

data class ProfileStorageInventory(
    val manifests: List<ProfileStorageNamespaceManifest> = emptyList(),
    val legacyUnscopedState: LegacyUnscopedProfileState = LegacyUnscopedProfileState.Absent,
    val nextGeneration: Long = 1,
    val pendingPurge: ProfileStoragePurgeBarrier? = null,
)
