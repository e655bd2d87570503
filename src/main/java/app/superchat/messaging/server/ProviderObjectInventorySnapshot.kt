/*
 * Groups one inventory run's start and end times, its consistency and its ordered pages.
 */
package app.superchat.messaging.server

data class ProviderObjectInventorySnapshot(
    val startedAtEpochSeconds: Long,
    val completedAtEpochSeconds: Long,
    val consistency: ProviderInventoryConsistency,
    val pages: List<ProviderObjectInventoryPage>,
)
