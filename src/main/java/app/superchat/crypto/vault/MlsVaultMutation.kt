package app.superchat.crypto.vault

/** One vault mutation, applied against [expectedRevision]. */
data class MlsVaultMutation(
    val expectedRevision: Long,
    val operationId: String,
    val newCryptoState: ByteArray,
    val newCoordinatorState: ByteArray = ByteArray(0),
    val outbound: List<MlsOutboundRecord>,
)
