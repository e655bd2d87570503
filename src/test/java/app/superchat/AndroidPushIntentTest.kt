/*
 * Runs under Robolectric with the application context to check the push-intent helpers.
 * androidVerifiedPushIntent maps an event id, call action, incoming-call flag, call tag and
 * optional purpose name to exactly one purpose, or to null. AndroidPushIntentProofStore issues a
 * proof for such an intent and gives the intent back once from a forwarded Intent's extras.
 * AndroidPushEventInbox keeps event ids pending until they are completed. The proof store and the
 * inbox keep state through the context, so the order of calls within each test matters.
 */
package app.superchat

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidPushIntentTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The tag is derived from an invitation id; call intents below are accepted with this tag and
     * refused with none or with a malformed one.
     */
    private val callTag = androidCallTagForInvitationId("invitation-1")

    @Test
    fun aNotificationLaunchIsForwardedOnceWithItsProof() {
        val answer = androidVerifiedPushIntent("event-0001", CallActionAccept, incomingCall = true, callTag = callTag)!!
        assertEquals(AndroidPushIntentPurpose.IncomingAnswer, answer.purpose)
        // Only the incoming answer is allowed over the lockscreen; the plain message-open intent
        // in the next test is not.
        assertTrue(answer.shouldAllowVerifiedPushIntentOverLockscreen())
        val proof = AndroidPushIntentProofStore.issue(context, answer)!!
        // The forwarded Intent carries the proof together with every field it was issued for,
        // under the extra keys that consume reads back.
        val forwarded = Intent()
            .putExtra("app.superchat.PUSH_INTENT_PROOF", proof)
            .putExtra("app.superchat.PUSH_INTENT_PURPOSE", answer.purpose.wireValue)
            .putExtra(PushEventExtra, answer.eventId)
            .putExtra(PushCallActionExtra, answer.callAction)
            .putExtra(PushIncomingCallExtra, true)
            .putExtra("app.superchat.PUSH_CALL_TAG", callTag)

        assertEquals(answer, AndroidPushIntentProofStore.consume(context, forwarded))
        // A second consume of the same extras gives null, so a replayed launch cannot be used
        // twice.
        assertNull("a proof is single-use", AndroidPushIntentProofStore.consume(context, forwarded))
    }

    @Test
    fun extrasThatDoNotFitOnePurposeAreRejected() {
        val message = androidVerifiedPushIntent("event-0002", null, incomingCall = false, callTag = null)
        assertEquals(AndroidPushIntentPurpose.MessageOpen, message?.purpose)
        // The call is made on a nullable value without a safe call, so
        // shouldAllowVerifiedPushIntentOverLockscreen is an extension that accepts null.
        assertFalse(message.shouldAllowVerifiedPushIntentOverLockscreen())
        // A decline keeps its purpose even with incomingCall false, as long as a valid call tag
        // comes with it.
        assertEquals(
            AndroidPushIntentPurpose.IncomingDecline,
            androidVerifiedPushIntent("event-0003", CallActionDecline, incomingCall = false, callTag = callTag)?.purpose,
        )
        // Each of these breaks one rule and yields null: an accept without a tag, a bad tag on a
        // plain message, an event id containing a space, or a purpose name that does not fit the
        // other extras.
        assertNull(androidVerifiedPushIntent("event-0004", CallActionAccept, incomingCall = true, callTag = null))
        assertNull(androidVerifiedPushIntent("event-0005", null, incomingCall = false, callTag = "ct1_bad"))
        assertNull(androidVerifiedPushIntent("bad id", null, incomingCall = false, callTag = null))
        assertNull(androidVerifiedPushIntent("event-0006", null, incomingCall = false, callTag = null, purpose = "incoming_open"))
    }

    @Test
    fun aPushEventIsRecordedOnceUntilCompleted() {
        // The first record persists the id; a repeat while it is still pending reports
        // AlreadyPending and adds nothing to the pending list.
        assertEquals(AndroidPushRecordDisposition.NewlyPersisted, AndroidPushEventInbox.record(context, "event-0007"))
        assertEquals(AndroidPushRecordDisposition.AlreadyPending, AndroidPushEventInbox.record(context, "event-0007"))
        assertEquals(listOf(AndroidPushLaunch("event-0007")), AndroidPushEventInbox.pending(context))

        assertTrue(AndroidPushEventInbox.complete(context, AndroidPushLaunch("event-0007")))
        assertEquals(emptyList<AndroidPushLaunch>(), AndroidPushEventInbox.pending(context))
        // A completed id stays remembered, so recording it again reports AlreadyCompleted instead
        // of making it pending again.
        assertEquals(AndroidPushRecordDisposition.AlreadyCompleted, AndroidPushEventInbox.record(context, "event-0007"))
        assertEquals(AndroidPushRecordDisposition.Invalid, AndroidPushEventInbox.record(context, "bad id"))
    }
}
