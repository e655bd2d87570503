/*
 * Serializable external capacity binding: participant and reservation digests, revisions,
 * authority-clock times and state.
 */
package app.superchat.messaging.server

import kotlinx.serialization.Serializable

/**
 * schemaVersion defaults to 1, and terminalFromRecordRevision to null.
 */
@Serializable
internal data class ExternalBindingDto(val schemaVersion:Int=1,val participantBindingDigest:String,val reservationDigest:String,
 val leaseRevision:Long,val boundAtAuthorityMillis:Long,val expiresAtAuthorityMillis:Long,val recordRevision:Long,
 val state:LiveKitCapacityExternalBindingState,val terminalFromRecordRevision:Long?=null)
