/*
 * Pool selection outcome: Disabled for a feature or tenant that is switched off, Denied for a
 * request that cannot be served, and Ready with the selection.
 */
package app.superchat.messaging.server

interface ProfileCapacityPoolSelectionDecision {
    data object Disabled : ProfileCapacityPoolSelectionDecision
    data object Denied : ProfileCapacityPoolSelectionDecision
    class Ready internal constructor(
        val selection: ProfileCapacityPoolSelection,
    ) : ProfileCapacityPoolSelectionDecision
}
