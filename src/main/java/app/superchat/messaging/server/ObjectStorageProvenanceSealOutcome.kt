/*
 * Outcomes that the seal port's sealExact call reports for one request.
 */
package app.superchat.messaging.server

enum class ObjectStorageProvenanceSealOutcome {
    SEALED,
    REPLAY,
    CONFLICT,
    STALE_REVISION,
}
