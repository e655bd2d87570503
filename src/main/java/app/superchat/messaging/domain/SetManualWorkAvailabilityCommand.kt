/*
 * Groups a manual work availability status with its duration in seconds and its visibility.
 */
package app.superchat.messaging.domain

data class SetManualWorkAvailabilityCommand(
    val status: WorkAvailabilityStatus,
    val durationSeconds: Long,
    val visibility: WorkAvailabilityVisibility,
)
