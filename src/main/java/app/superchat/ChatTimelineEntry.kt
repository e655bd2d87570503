/*
 * Closed set of timeline row kinds, so a when over an entry can cover Day, Call and Message
 * without an else branch.
 */
package app.superchat

import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.MessageDto

/**
 * One row of a room's timeline: a day separator, a call from the call history, or a message.
 */
sealed interface ChatTimelineEntry {
    data class Day(val label: String) : ChatTimelineEntry

    data class Call(val value: CallOutcomeDto) : ChatTimelineEntry

    data class Message(val value: MessageDto) : ChatTimelineEntry
}
