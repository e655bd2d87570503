/*
 * Reasons the session provider gives inside a Denied decision.
 */
package app.superchat.messaging.server

enum class ProfileStartupSessionProviderDenial {
  CONTEXT_INVALID,
  STORE_MISSING,
  STORE_UNAVAILABLE,
  OPERATION_TIMED_OUT,
  POLICY_DENIED,
}
