/*
 * Lists the reasons a snapshot export can be refused;
 * DatabaseObjectStorageSnapshotExportDecision.Denied carries one of them.
 */
package app.superchat.messaging.server

enum class DatabaseObjectStorageSnapshotExportDenyReason {
    OUTSIDE_AUTHORITY,
    EXPORT_INVALID,
    OWNERSHIP_MISMATCH,
    KEY_FINGERPRINT_REVISION_MISMATCH,
    DIGEST_REQUIRED,
    DUPLICATE_OBJECT,
    ROW_LIMIT_EXCEEDED,
    BYTE_LIMIT_EXCEEDED,
}
