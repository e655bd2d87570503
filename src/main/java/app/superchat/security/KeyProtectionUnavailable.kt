package app.superchat.security

/** Raised by KeyProtectionPlanner when no backend meets the policy. */
class KeyProtectionUnavailable(message: String) : IllegalStateException(message)
