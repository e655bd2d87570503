/*
 * Outcome of container resolution; only Ready carries a lease, and pool selection reads its scope.
 */
package app.superchat.messaging.server

interface ProfileContainerDecision {
    data object Disabled : ProfileContainerDecision
    data object Denied : ProfileContainerDecision
    data class Ready(val lease: ProfileContainerLease) : ProfileContainerDecision
}
