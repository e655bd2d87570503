package app.superchat.messaging.server

/**
 * Provider metadata about a stored object.
 * It holds no object bytes, password-derived key material or
 * authorization tokens.
 */
data class ProviderInventoryObjectObservation(
    val fingerprint: String,
    val kind: ProviderInventoryObjectKind,
    val serverObservedBytes: Long
)
