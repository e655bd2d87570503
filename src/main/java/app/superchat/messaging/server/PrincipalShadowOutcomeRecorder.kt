package app.superchat.messaging.server

/** Receives only a typed outcome. Recorder failures cannot affect the returned outcome. */
fun interface PrincipalShadowOutcomeRecorder {
    /**
     * Non-cancellation exceptions thrown here are swallowed by the runtime; cancellation still
     * propagates.
     */
    fun record(outcome: PrincipalShadowOutcome)
}
