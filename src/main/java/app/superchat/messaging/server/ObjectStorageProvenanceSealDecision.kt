/*
 * Result of the seal policy's authorize call: the feature is off, the request is refused with one
 * reason, or it is approved with the request ready for sealing.
 */
package app.superchat.messaging.server

sealed interface ObjectStorageProvenanceSealDecision {
    data object Disabled : ObjectStorageProvenanceSealDecision
    class Denied(
        val reason: ObjectStorageProvenanceSealDenyReason,
    ) : ObjectStorageProvenanceSealDecision

    class Authorized(
        val request: ObjectStorageProvenanceSealRequest,
    ) : ObjectStorageProvenanceSealDecision
}
