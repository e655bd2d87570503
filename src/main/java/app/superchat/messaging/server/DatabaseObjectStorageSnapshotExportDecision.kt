/*
 * Outcome of a snapshot export check: disabled, ready with a snapshot, or denied with a reason.
 */
package app.superchat.messaging.server

sealed interface DatabaseObjectStorageSnapshotExportDecision {
    data object Disabled : DatabaseObjectStorageSnapshotExportDecision
    /**
     * Ready and Denied are plain classes, so two instances compare by identity, not by contents.
     */
    class Ready(val snapshot: DatabaseStoredObjectSnapshot) : DatabaseObjectStorageSnapshotExportDecision
    class Denied(val reason: DatabaseObjectStorageSnapshotExportDenyReason) : DatabaseObjectStorageSnapshotExportDecision
}
