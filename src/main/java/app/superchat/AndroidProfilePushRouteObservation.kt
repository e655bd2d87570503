/*
 * Pairs a stored push state value with a Long generation number.
 */
package app.superchat

internal data class AndroidProfilePushRouteObservation(
    val generation: Long,
    val state: AndroidProfilePushStoredState,
)
