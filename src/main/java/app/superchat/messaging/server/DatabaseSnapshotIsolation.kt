/*
 * Names the snapshot isolation level. The export policy accepts only REPEATABLE_READ.
 */
package app.superchat.messaging.server

enum class DatabaseSnapshotIsolation {
    REPEATABLE_READ,
}
