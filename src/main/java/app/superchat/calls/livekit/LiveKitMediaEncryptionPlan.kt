/*
 * Describes a call's encryption; the key fields default to null and stay null in transport-only
 * plans.
 */
package app.superchat.calls.livekit

data class LiveKitMediaEncryptionPlan(
    val mode: LiveKitMediaEncryptionMode,
    val keyId: Long? = null,
    val wrappedMediaKeyBase64Url: String? = null,
)
