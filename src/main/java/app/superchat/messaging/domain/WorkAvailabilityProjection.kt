/*
 * Availability is either Unknown or Visible with a status, its source and an expiry in epoch
 * seconds.
 */
package app.superchat.messaging.domain

sealed interface WorkAvailabilityProjection {
    data object Unknown : WorkAvailabilityProjection

    data class Visible(
        val status: WorkAvailabilityStatus,
        val source: WorkAvailabilitySource,
        val expiresAtEpochSeconds: Long,
    ) : WorkAvailabilityProjection
}
