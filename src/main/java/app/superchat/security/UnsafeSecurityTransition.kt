package app.superchat.security

/** Raised by ConversationSecurityTransitions when a change would weaken or skip a phase. */
class UnsafeSecurityTransition(message: String) : IllegalStateException(message)
