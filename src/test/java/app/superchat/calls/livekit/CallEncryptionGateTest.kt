/*
 * Pins down how CallEncryptionGate.prepare combines the conversation security mode with an
 * optional encrypted call key. Standard conversations get transport-only media and refuse any key.
 * End-to-end encrypted conversations need a key and raise LiveKitMediaKeyUnavailable instead of
 * falling back to transport only.
 */
package app.superchat.calls.livekit

import app.superchat.messaging.EncryptedCallKeyDto
import app.superchat.security.ConversationSecurityMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CallEncryptionGateTest {
    private val key = EncryptedCallKeyDto(callId = "call-0001", keyId = 2, conversationEpoch = 1, wrappedMediaKeyBase64Url = "k".repeat(22))

    @Test
    fun encryptedCallsNeverFallBackToTransportOnly() {
        assertEquals(
            LiveKitMediaEncryptionPlan(LiveKitMediaEncryptionMode.TRANSPORT_ONLY),
            CallEncryptionGate.prepare(ConversationSecurityMode.STANDARD, null),
        )
        // A standard conversation handed a key is a caller error, not a plan.
        assertThrows(IllegalArgumentException::class.java) { CallEncryptionGate.prepare(ConversationSecurityMode.STANDARD, key) }
        assertEquals(
            LiveKitMediaEncryptionPlan(LiveKitMediaEncryptionMode.END_TO_END_ENCRYPTED, 2, "k".repeat(22)),
            CallEncryptionGate.prepare(ConversationSecurityMode.END_TO_END_ENCRYPTED, key),
        )
        assertThrows(LiveKitMediaKeyUnavailable::class.java) {
            CallEncryptionGate.prepare(ConversationSecurityMode.END_TO_END_ENCRYPTED, null)
        }
        assertThrows(LiveKitMediaKeyUnavailable::class.java) {
            // A key with conversation epoch 0 is treated the same as a missing key.
            CallEncryptionGate.prepare(ConversationSecurityMode.END_TO_END_ENCRYPTED, key.copy(conversationEpoch = 0))
        }
    }
}
