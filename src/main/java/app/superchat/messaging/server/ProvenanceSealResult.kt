package app.superchat.messaging.server

/**
 * Private to this file, so only code here can construct or read it.
 */
internal class ProvenanceSealResult(
    val value: ObjectStorageProvenanceSealOutcome
)
