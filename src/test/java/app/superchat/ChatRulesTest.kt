/*
 * Checks the pure rules behind the chat screen by calling them directly with fixed inputs, with no
 * activity or server involved. Each test builds its input, runs one rule or one small action
 * object, and compares the result or the state it changed. The attachment and quote-jump tests
 * hand the action a Compose mutable state and read it back, taking the place of the screen.
 */
package app.superchat

import androidx.compose.runtime.mutableStateOf
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentKind
import app.superchat.messaging.domain.CallDirection
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.CallOutcomeState
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomKind
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the chat screen rests on: the timeline's order and keys, the header label, opening attachments, the quote jump, the video plan. */
class ChatRulesTest {
    /**
     * Builds a message in one room whose text equals its id, so the timeline keys asserted below
     * are just the ids.
     */
    private fun message(id: String, createdAt: String) = MessageDto(id, "room-1", "user-1", "Анна", id, createdAt)

    @Test
    fun timelineIsNewestFirstWithCallsByTimeADayChipAboveEachDayAndUntimedAtTheBottom() {
        // The creation time, 1_767_268_800 epoch seconds, is 12:00 UTC on the test's today, an
        // hour before the late message at 13:00. It expires 60 seconds later.
        val call = CallOutcomeDto(
            "call-invitation-1", "room-1", CallMedia.Video, CallDirection.Incoming, "user-2", "Борис",
            CallOutcomeState.Ended, createdAtEpochSeconds = 1_767_268_800L, expiresAtEpochSeconds = 1_767_268_860L,
        )
        // The clock is fixed to UTC with today as the first of January. The early message
        // therefore falls on yesterday, and the unparseable createdAt has no day at all.
        val timeline = chatTimeline(
            listOf(message("late", "2026-01-01T13:00:00Z"), message("early", "2025-12-31T10:00:00Z"), message("local", "not-a-time")),
            listOf(call),
            ZoneOffset.UTC,
            LocalDate.of(2026, 1, 1),
        )
        // Read newest first: the untimed message leads, then today's message and call ordered by
        // time, then today's chip. Yesterday's message and its chip come last, so each chip
        // follows the items of its own day.
        assertEquals(
            listOf("local", "late", CallTimelineKeyPrefix + "call-invitation-1", "day:Сегодня", "early", "day:Вчера"),
            timeline.map(::chatTimelineKey),
        )
        // A date in the same year as today is labelled with day and month only.
        assertEquals("5 марта", chatDayLabel(LocalDate.of(2026, 3, 5), LocalDate.of(2026, 6, 1)))
        // A date in another year also gets the year.
        assertEquals("5 марта 2025", chatDayLabel(LocalDate.of(2025, 3, 5), LocalDate.of(2026, 6, 1)))
    }

    @Test
    fun headerNamesWhoTypesInAGroupAndCountsMembersOtherwise() {
        val group = RoomDto("room-1", RoomKind.Group, "Команда")
        // In a group the typing user's name leads the label. With nobody typing, the label counts
        // the members list, which is empty here, so it reads 0.
        assertEquals("Вера печатает…", chatHeaderPresentation(group, emptyList(), listOf("Вера")).participantLabel)
        assertEquals("участников: 0", chatHeaderPresentation(group, emptyList(), emptyList()).participantLabel)
        // A direct room drops the name and shows only the typing word.
        assertEquals("печатает…", chatHeaderPresentation(group.copy(kind = RoomKind.Direct), emptyList(), listOf("Вера")).participantLabel)
    }

    @Test
    fun documentsWaitForTheQuestionWhileImagesOpenAtOnce() {
        // opened records what the open callback receives. pending is what the action leaves
        // waiting for the user's answer.
        val opened = mutableListOf<AttachmentDto>()
        val pending = mutableStateOf<AttachmentDto?>(null)
        val image = AttachmentDto("a-1", AttachmentKind.Image, "photo.png", "image/png", 10, "")
        val document = image.copy(id = "a-2", kind = AttachmentKind.Document, fileName = "doc.pdf", contentType = "application/pdf")
        // An image goes straight to the callback and leaves nothing pending.
        AttachmentOpenAction({ opened += it }, pending)(image)
        assertEquals(listOf(image), opened)
        assertNull(pending.value)
        // A document is held in pending instead and the callback is not called, so opened still
        // holds only the image.
        AttachmentOpenAction({ opened += it }, pending)(document)
        assertEquals(listOf(image), opened)
        assertEquals(document, pending.value)
    }

    @Test
    fun aQuoteJumpWaitsWhileAMissingMessageLoadsAndAFailedLoadClearsOnlyItsOwnJump() {
        val pending = mutableStateOf<String?>(null)
        val loads = mutableListOf<Pair<String, (Boolean) -> Unit>>()
        // The jump sees a timeline with one message. Instead of loading, it records each load
        // request together with its completion callback.
        val jump = QuoteJump(chatTimeline(listOf(message("shown", "2026-01-01T13:00:00Z")), emptyList()), { id, done -> loads += id to done }, pending)
        // A message already in the timeline needs no load.
        jump("shown")
        assertEquals(emptyList<String>(), loads.map { it.first })
        // Each of two messages missing from the timeline starts a load, and the later request
        // takes over pending.
        jump("missing")
        jump("newer")
        assertEquals(listOf("missing", "newer"), loads.map { it.first })
        // The first load failing leaves pending on the newer jump, because a failure clears only
        // the id it was started for.
        loads[0].second(false)
        assertEquals("newer", pending.value)
        // The newer load failing matches pending, so pending is cleared.
        loads[1].second(false)
        assertNull(pending.value)
    }

    @Test
    fun videoPlanPassesSmallClipsAndScalesLargeOnesIntoTheBudget() {
        // 4L shl 20 is 4 MiB (4,194,304 bytes). A 30-second 1280x720 clip of that size is sent as
        // it is.
        assertEquals(false, AndroidVideoTranscodePolicy.plan(4L shl 20, VideoMetadata(30_000, 1280, 720)).transcode)
        // A 60 MiB, three-minute 1920x1080 clip is transcoded. It is scaled down to 1280x720,
        // keeping the same 16:9 shape, at the rate of 975,877 that the plan returns.
        val plan = AndroidVideoTranscodePolicy.plan(60L shl 20, VideoMetadata(180_000, 1920, 1080))
        assertEquals(VideoTranscodePlan(true, 1280, 720, 975_877), plan)
    }
}
