/*
 * Pairs a snapshot of pool state with the version token that a later compareAndSet must present.
 */
package app.superchat.messaging.server

class LiveKitCapacitySharedStateRead(
    val state: LiveKitCapacitySharedPoolState,
    val versionToken: LiveKitCapacityStateVersionToken
)
