/*
 * Bundles one revision of MLS vault state with its pending outbound records.
 */
package app.superchat.crypto.vault

data class MlsVaultSnapshot(
    val revision: Long,
    val cryptoState: ByteArray,
    val coordinatorState: ByteArray = ByteArray(0),
    val pendingOutbound: List<MlsOutboundRecord>,
    val appliedOperationIds: List<String> = emptyList(),
)
