/*
 * Lists why the coordinator can deny a run: an authority, database or provider failure, or a
 * denied reconciliation.
 */
package app.superchat.messaging.server

enum class ObjectStorageSnapshotCoordinatorDenyReason {
    OUTSIDE_AUTHORITY,
    DATABASE_TIMEOUT,
    DATABASE_UNAVAILABLE,
    DATABASE_SNAPSHOT_INVALID,
    PROVIDER_TIMEOUT,
    PROVIDER_UNAVAILABLE,
    RECONCILIATION_DENIED,
}
