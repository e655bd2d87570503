/*
 * Result of registering for profile pushes: disabled, denied, or ready with the route to use.
 */
package app.superchat.messaging.server

public sealed interface ProfilePushRegistrationDecision {
    public data object Disabled : ProfilePushRegistrationDecision

    public data object Denied : ProfilePushRegistrationDecision

    public class Ready(
        public val route: ProfilePushRoute,
    ) : ProfilePushRegistrationDecision
}
