/*
 * Pairs an MLS commit's commit and welcome bytes with the crypto mutation that goes with them.
 */
package app.superchat.crypto.coordinator

public data class MlsCommitMutation(
    val commit: ByteArray,
    val welcome: ByteArray,
    val crypto: MlsCryptoMutation
)
