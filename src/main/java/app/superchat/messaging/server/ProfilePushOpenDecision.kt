/*
 * Result of opening a push: disabled, denied, or ready with a plan.
 */
package app.superchat.messaging.server

public sealed interface ProfilePushOpenDecision {
    public data object Disabled : ProfilePushOpenDecision

    public data object Denied : ProfilePushOpenDecision

    public class Ready(public val plan: ProfilePushOpenPlan) : ProfilePushOpenDecision
}
