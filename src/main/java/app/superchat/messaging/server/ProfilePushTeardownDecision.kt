/*
 * Teardown outcome: Required carries the plan, Denied means a check failed, and Disabled means
 * routing is off.
 */
package app.superchat.messaging.server

sealed interface ProfilePushTeardownDecision {
  class Required(val plan: ProfilePushTeardownPlan) : ProfilePushTeardownDecision
  data object Denied : ProfilePushTeardownDecision
  data object Disabled : ProfilePushTeardownDecision
}
