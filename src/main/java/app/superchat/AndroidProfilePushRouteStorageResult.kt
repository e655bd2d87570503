/*
 * Closed set of outcomes for a profile push route storage call: a found observation, nothing
 * stored, storage off, refused, or a finished persist, revoke or purge.
 */
package app.superchat

internal sealed interface AndroidProfilePushRouteStorageResult {
    data class Present(val observation: AndroidProfilePushRouteObservation) : AndroidProfilePushRouteStorageResult
    data object Absent : AndroidProfilePushRouteStorageResult
    data object Disabled : AndroidProfilePushRouteStorageResult
    data object Denied : AndroidProfilePushRouteStorageResult
    data object Persisted : AndroidProfilePushRouteStorageResult
    data object Revoked : AndroidProfilePushRouteStorageResult
    data object Purged : AndroidProfilePushRouteStorageResult
}
