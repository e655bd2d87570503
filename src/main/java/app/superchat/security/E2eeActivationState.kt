package app.superchat.security

/** Phase of switching a conversation to E2EE: standard, prepared, or active. */
enum class E2eeActivationState { STANDARD, PREPARING, ACTIVE }
