/*
 * Maps a conversation's security mode and optional call key to a LiveKit encryption plan, and
 * checks the key before any end-to-end plan is built.
 */
package app.superchat.calls.livekit

import app.superchat.messaging.EncryptedCallKeyDto
import app.superchat.security.ConversationSecurityMode

/**
 * Fail-closed encryption policy for calls.
 *
 * An encrypted call never silently downgrades to transport-only when its key is
 * missing or malformed; it fails with [LiveKitMediaKeyUnavailable] instead.
 */
object CallEncryptionGate {
    fun prepare(
        conversationMode: ConversationSecurityMode,
        callKey: EncryptedCallKeyDto?,
    ): LiveKitMediaEncryptionPlan = when (conversationMode) {
        ConversationSecurityMode.STANDARD -> {
            // A standard conversation that still supplies a key fails with
            // IllegalArgumentException, not LiveKitMediaKeyUnavailable, because this check sits
            // outside the try block.
            require(callKey == null) { "standard_call_must_not_inject_e2ee_key" }
            LiveKitMediaEncryptionPlan(mode = LiveKitMediaEncryptionMode.TRANSPORT_ONLY)
        }
        ConversationSecurityMode.END_TO_END_ENCRYPTED -> {
            val validatedKey = try {
                require(callKey != null) { "livekit_e2ee_key_required" }
                callKey.requireValid()
            } catch (error: IllegalArgumentException) {
                throw LiveKitMediaKeyUnavailable(error.message ?: "livekit_e2ee_key_invalid")
            }
            LiveKitMediaEncryptionPlan(
                mode = LiveKitMediaEncryptionMode.END_TO_END_ENCRYPTED,
                keyId = validatedKey.keyId,
                wrappedMediaKeyBase64Url = validatedKey.wrappedMediaKeyBase64Url,
            )
        }
    }
}
