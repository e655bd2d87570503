package app.superchat.security

/** E2EE is a one-way conversation mode. */
enum class ConversationSecurityMode { STANDARD, END_TO_END_ENCRYPTED }
