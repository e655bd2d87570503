package app.superchat.crypto.coordinator

/**
 * New crypto state and the revision to confirm once it is persisted. output holds bytes a call
 * yields besides the state, and is null for calls that only change state.
 */
data class MlsCryptoMutation(
    val revision: ULong,
    val state: ByteArray,
    val output: ByteArray?,
)
