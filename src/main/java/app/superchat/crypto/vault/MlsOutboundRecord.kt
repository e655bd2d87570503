/*
 * Holds one outbound message's identifiers, kind, recipient device IDs and raw payload, with
 * activationId optional.
 */
package app.superchat.crypto.vault

data class MlsOutboundRecord(
  val outboundId: String,
  val operationId: String,
  val roomId: String,
  val activationId: String? = null,
  val kind: MlsOutboundKind,
  val recipientDeviceIds: List<String>,
  val payload: ByteArray
)
