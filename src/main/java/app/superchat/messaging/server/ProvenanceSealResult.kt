package app.superchat.messaging.server

/**
 * Internal to this module, so only code here can construct or read it.
 */
internal class ProvenanceSealResult(
    val value: ObjectStorageProvenanceSealOutcome
)
