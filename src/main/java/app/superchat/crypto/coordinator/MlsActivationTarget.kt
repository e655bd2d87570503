package app.superchat.crypto.coordinator

/** Device taking part in an outgoing MLS activation, with its key package. */
public data class MlsActivationTarget(
    val deviceId: String,
    val keyPackage: ByteArray
)
