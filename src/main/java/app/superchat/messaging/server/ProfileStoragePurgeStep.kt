/*
 * Purge steps, listed in the order the lifecycle requires them to run.
 */
package app.superchat.messaging.server

enum class ProfileStoragePurgeStep {
    FenceWriters,
    CloseHandles,
    Quarantine,
    Purge
}
