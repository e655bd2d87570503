/*
 * Receives push notification taps, checks the extras again through androidVerifiedPushIntent,
 * obtains a proof from AndroidPushIntentProofStore, forwards only the verified values and the
 * proof to MainActivity, then closes itself.
 */
package app.superchat

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class AndroidPushEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated instance finishes without forwarding, so one tap is forwarded at most once.
        if (savedInstanceState != null) {
            finish()
            return
        }

        val verifiedIntent = androidVerifiedPushIntent(
            eventId = intent?.getStringExtra("app.superchat.PUSH_EVENT_ID"),
            callAction = intent?.getStringExtra("app.superchat.PUSH_CALL_ACTION"),
            incomingCall = intent?.getBooleanExtra("app.superchat.PUSH_INCOMING_CALL", false) == true,
            callTag = intent?.getStringExtra("app.superchat.PUSH_CALL_TAG"),
        )
        val proof = if (verifiedIntent != null) {
            AndroidPushIntentProofStore.issue(this@AndroidPushEntryActivity, verifiedIntent)
        } else {
            null
        }
        // Forwarding needs both a verified intent and a proof; the extras come from the verified
        // object, not the raw intent.
        if (verifiedIntent != null && proof != null) {
            val forward = Intent(this@AndroidPushEntryActivity, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which gets the intent
                // through onNewIntent instead of being recreated.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("app.superchat.PUSH_INTENT_PROOF", proof)
                putExtra("app.superchat.PUSH_INTENT_PURPOSE", verifiedIntent.purpose.wireValue)
                putExtra("app.superchat.PUSH_EVENT_ID", verifiedIntent.eventId)
                putExtra("app.superchat.PUSH_CALL_ACTION", verifiedIntent.callAction)
                putExtra("app.superchat.PUSH_INCOMING_CALL", verifiedIntent.incomingCall)
                putExtra("app.superchat.PUSH_CALL_TAG", verifiedIntent.callTag)
            }
            startActivity(forward)
        }
        // Finishes in every case, so this activity never stays on screen.
        finish()
    }
}
