/*
 * Storage boundary that persists an authorized seal request and reports the outcome from a
 * suspending call.
 */
package app.superchat.messaging.server

interface ObjectStorageProvenanceSealPort {
    suspend fun sealExact(
        request: ObjectStorageProvenanceSealRequest,
    ): ObjectStorageProvenanceSealOutcome
}
