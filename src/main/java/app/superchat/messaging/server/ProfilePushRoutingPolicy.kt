/*
 * Decides, without changing any state, whether a caller may register, open or tear down a
 * per-profile push route. Each method first asks enabledFor, mapping null to Disabled and false to
 * Denied, then requires the container scope to match the caller's authority. Open and teardown
 * look up the single route for the profile handle in the caller-supplied list and compare its
 * state, scope, session fence and generation before returning a plan. Nothing here stores routes
 * or generations.
 */
package app.superchat.messaging.server

class ProfilePushRoutingPolicy(private val config: ProfilePushRoutingPolicyConfig = ProfilePushRoutingPolicyConfig()) {
  /**
   * Denied when generation is zero or negative or the scope fails matchesAuthority. On success the
   * route is built from the inputs alone, so existing routes, including one already holding this
   * handle, are never checked.
   */
  fun register(context: PrincipalAccessContext?, scope: ProfileContainerScope?, profileHandle: OpaqueProfileHandle, sessionFence: OpaquePushSessionFence, generation: Long): ProfilePushRegistrationDecision = when (enabledFor(context)) { null -> ProfilePushRegistrationDecision.Disabled; false -> ProfilePushRegistrationDecision.Denied; true -> if (context == null || scope == null || generation <= 0 || !scope.matchesAuthority(context)) ProfilePushRegistrationDecision.Denied else ProfilePushRegistrationDecision.Ready(ProfilePushRoute(profileHandle, sessionFence, generation, scope)) }
  fun open(context: PrincipalAccessContext?, scope: ProfileContainerScope?, signal: OpaqueProfilePushSignal, routes: List<ProfilePushRoute>, activeProfileHandle: OpaqueProfileHandle?): ProfilePushOpenDecision = when (enabledFor(context)) { null -> ProfilePushOpenDecision.Disabled; false -> ProfilePushOpenDecision.Denied; true -> {
    if (context == null || scope == null || !scope.matchesAuthority(context)) return ProfilePushOpenDecision.Denied
    // singleOrNull gives null both when no route has the handle and when two or more do, so
    // duplicates deny instead of picking one.
    val route = routes.filter { it.profileHandle == signal.profileHandle }.singleOrNull() ?: return ProfilePushOpenDecision.Denied
    // A stale signal, for example generation 2 against a route at 3, or a fence from another
    // session, is denied. The last plan argument is true whenever the active handle differs from
    // the route's, including when it is null.
    if (route.state != ProfilePushRouteState.Enabled || route.scope != scope || route.sessionFence != signal.sessionFence || route.generation != signal.routeGeneration) ProfilePushOpenDecision.Denied else ProfilePushOpenDecision.Ready(ProfilePushOpenPlan(signal.eventId, signal.type, route.profileHandle, activeProfileHandle != route.profileHandle))
  } }
  fun teardown(context: PrincipalAccessContext?, scope: ProfileContainerScope?, profileHandle: OpaqueProfileHandle, sessionFence: OpaquePushSessionFence, expectedGeneration: Long, routes: List<ProfilePushRoute>, reason: ProfilePushTeardownReason): ProfilePushTeardownDecision = when (enabledFor(context)) { null -> ProfilePushTeardownDecision.Disabled; false -> ProfilePushTeardownDecision.Denied; true -> {
    // Rejecting Long.MAX_VALUE keeps expectedGeneration + 1 below from overflowing to a negative
    // number.
    if (context == null || scope == null || !scope.matchesAuthority(context) || expectedGeneration == Long.MAX_VALUE) return ProfilePushTeardownDecision.Denied
    val route = routes.filter { it.profileHandle == profileHandle }.singleOrNull() ?: return ProfilePushTeardownDecision.Denied
    // nextGeneration is one past the matched generation (5 gives 6), and the plan keeps the
    // default true flags.
    if (route.state != ProfilePushRouteState.Enabled || route.scope != scope || route.sessionFence != sessionFence || route.generation != expectedGeneration) ProfilePushTeardownDecision.Denied else ProfilePushTeardownDecision.Required(ProfilePushTeardownPlan(profileHandle, sessionFence, expectedGeneration, expectedGeneration + 1, reason))
  } }
  // null: routing is off (globally or for the caller's tenant); false: no caller context
  private fun enabledFor(context: PrincipalAccessContext?): Boolean? = if (!config.enabled) null else if (context == null) false else if (context.tenantId in config.tenantIds) true else null
}
