/*
 * Lists the reasons a snapshot is refused: authority, invalid snapshot, binding or recovery
 * mismatch, an incomplete snapshot, a limit, or a duplicate object.
 */
package app.superchat.messaging.server

enum class ObjectStorageSnapshotDenyReason {
    OUTSIDE_AUTHORITY,
    PROVIDER_SNAPSHOT_INVALID,
    DATABASE_SNAPSHOT_INVALID,
    SNAPSHOT_BINDING_MISMATCH,
    RECOVERY_POINT_MISMATCH,
    INCOMPLETE,
    OBSERVATION_LIMIT_EXCEEDED,
    BYTE_LIMIT_EXCEEDED,
    DUPLICATE_OBJECT,
}
