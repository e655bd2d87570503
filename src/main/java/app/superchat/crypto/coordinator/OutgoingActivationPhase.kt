package app.superchat.crypto.coordinator

/**
 * READY_TO_ADD: the next target's add is not prepared yet. PENDING_MERGE: its commit and welcome
 * are in the outbox and the staged commit still has to be merged.
 */
enum class OutgoingActivationPhase { READY_TO_ADD, PENDING_MERGE }
