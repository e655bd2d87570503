/*
 * Unit-tests the pure presentation rules behind the home screen with no Android runtime: how a
 * call outcome is titled, timed and filtered, when a mention query opens, which poll drafts are
 * valid, and the order of message actions. The outcome helper builds call records that differ only
 * in the fields each case cares about. Every expected value is fixed, and times are formatted in
 * UTC so the results do not depend on the machine's zone.
 */
package app.superchat

import app.superchat.messaging.domain.CallDirection
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.CallOutcomeEndReason
import app.superchat.messaging.domain.CallOutcomeState
import app.superchat.messaging.domain.ConversationSecurityDto
import app.superchat.messaging.domain.MentionDto
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RootPresentationRulesTest {
    /**
     * Fixes the room, initiator and video media for every record, and sets expiry 60 seconds after
     * creation. Only the id, direction, state, time, duration and end reason vary.
     */
    private fun outcome(
        id: String,
        direction: CallDirection,
        state: CallOutcomeState,
        createdAt: Long = 1_700_000_000L,
        duration: Long? = null,
        endReason: CallOutcomeEndReason? = null,
    ) = CallOutcomeDto(
        invitationId = id,
        roomId = "r1",
        media = CallMedia.Video,
        direction = direction,
        initiatorUserId = "u1",
        initiatorDisplayName = "Анна",
        state = state,
        endReason = endReason,
        createdAtEpochSeconds = createdAt,
        expiresAtEpochSeconds = createdAt + 60,
        durationSeconds = duration,
    )

    @Test
    fun callHistoryPresentationNamesMissedAndEndedCalls() {
        val missed = callHistoryPresentation(outcome("a", CallDirection.Incoming, CallOutcomeState.Unanswered), ZoneOffset.UTC)
        // An incoming unanswered call is the missed case. In UTC, the default creation time
        // renders as 22:13.
        assertEquals(CallHistoryPresentation("Пропущенный видеозвонок", "Пропущен", "22:13", true), missed)

        val unanswered = callHistoryPresentation(outcome("b", CallDirection.Outgoing, CallOutcomeState.Unanswered), ZoneOffset.UTC)
        // The same state on an outgoing call is titled "Нет ответа" and is not flagged as missed.
        assertEquals("Нет ответа", unanswered.title)
        assertFalse(unanswered.missed)

        val ended = callHistoryPresentation(outcome("c", CallDirection.Outgoing, CallOutcomeState.Ended, duration = 3725), ZoneOffset.UTC)
        // 3725 s is 1 h 2 min 5 s, so "1:02:05". 125 s is 2 min 5 s, which drops the hour part:
        // "2:05".
        assertEquals("1:02:05", ended.detail)
        assertEquals("2:05", callDurationLabel(125))
    }

    @Test
    fun callHistoryFiltersCountOnlyIncomingUnansweredAsMissedAndPutLiveCallsFirst() {
        val missed = outcome("missed", CallDirection.Incoming, CallOutcomeState.Unanswered, createdAt = 30)
        val noAnswer = outcome("no-answer", CallDirection.Outgoing, CallOutcomeState.Unanswered, createdAt = 40)
        val live = outcome("live", CallDirection.Outgoing, CallOutcomeState.Connected, createdAt = 10)
        val done = outcome("done", CallDirection.Incoming, CallOutcomeState.Ended, createdAt = 50, endReason = CallOutcomeEndReason.Completed)
        val all = listOf(missed, noAnswer, live, done)

        // Only the incoming unanswered call counts as missed; the outgoing one does not.
        assertEquals(listOf(missed), filteredCallHistory(all, CallHistoryFilter.Missed))
        assertEquals(listOf(done), filteredCallHistory(all, CallHistoryFilter.Completed))
        // The connected call comes first despite being oldest (10). The rest follow newest first:
        // 50, 40, 30.
        assertEquals(listOf(live, done, noAnswer, missed), filteredCallHistory(all, CallHistoryFilter.All))
    }

    @Test
    fun mentionQueryOpensOnlyForAnUnresolvedTokenAtTheEnd() {
        // "@" sits at index 7, and the query is the text after it.
        assertEquals(AndroidMentionQuery(7, "ан"), activeAndroidMentionQuery("привет @ан", emptyList()))
        // An "@" inside a word does not open a query.
        assertNull(activeAndroidMentionQuery("mail@ан", emptyList()))
        // A trailing space closes the query.
        assertNull(activeAndroidMentionQuery("привет @ан ", emptyList()))
        // The mention at offset 7 with length 5 already covers "@Анна", so the token is resolved.
        assertNull(activeAndroidMentionQuery("привет @Анна", listOf(MentionDto("u1", 7, 5))))
    }

    @Test
    fun pollDraftsKeepTheirLimits() {
        // The question and options are trimmed.
        val draft = normalizedAndroidPollDraft(" Когда? ", listOf(" Сегодня ", "Завтра"))
        assertEquals(listOf("Сегодня", "Завтра"), draft?.options)
        assertEquals("Когда?", draft?.question)

        // A valid draft needs at least 2 options and at most 10 (11 fails), and options must be
        // unique ignoring case. A question of 501 characters is too long.
        assertNull(normalizedAndroidPollDraft("Когда?", listOf("Сегодня")))
        assertNull(normalizedAndroidPollDraft("Когда?", List(11) { "вариант $it" }))
        assertNull(normalizedAndroidPollDraft("Когда?", listOf("Да", "да")))
        assertNull(normalizedAndroidPollDraft("x".repeat(501), listOf("a", "b")))
        // The close time must be at least 60 s after now (1_060 passes, 1_059 fails) and at most
        // 2_592_000 s after it.
        assertNotNull(normalizedAndroidPollDraft("Когда?", listOf("a", "b"), closesAtEpochSeconds = 1_060, nowEpochSeconds = 1_000))
        assertNull(normalizedAndroidPollDraft("Когда?", listOf("a", "b"), closesAtEpochSeconds = 1_059, nowEpochSeconds = 1_000))
        assertNull(normalizedAndroidPollDraft("Когда?", listOf("a", "b"), closesAtEpochSeconds = 1_000 + 2_592_001, nowEpochSeconds = 1_000))
        // Even a valid draft cannot be created in an end-to-end encrypted conversation.
        assertFalse(canCreateAndroidPoll(ConversationSecurityDto.EndToEndEncrypted, "Когда?", listOf("a", "b")))
        assertTrue(canCreateAndroidPoll(ConversationSecurityDto.Standard, "Когда?", listOf("a", "b")))
    }

    @Test
    fun messageActionsFollowTheirAvailabilityInMenuOrder() {
        // With default availability, only reply and select remain.
        assertEquals(listOf(MessageActionId.Reply, MessageActionId.Select), messageActionOrder(MessageActionAvailability()))
        assertEquals(
            listOf(
                MessageActionId.Reply, MessageActionId.Forward, MessageActionId.Copy, MessageActionId.Edit,
                MessageActionId.Select, MessageActionId.More, MessageActionId.Delete, MessageActionId.Retry,
            ),
            messageActionOrder(MessageActionAvailability(canForward = true, hasText = true, canEdit = true, canDelete = true, canRetry = true, hasAdditional = true)),
        )
        // A deleted message offers no actions at all, even when deletion is otherwise allowed.
        assertEquals(emptyList<MessageActionId>(), messageActionOrder(MessageActionAvailability(deleted = true, canDelete = true)))
    }
}
