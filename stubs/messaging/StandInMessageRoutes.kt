// Part of the messaging server stand-in (stubs/) for tests and the start command: messages, receipts, polls, reminders, scheduled messages, threads, search and room media.
package app.superchat.stubs

import app.superchat.messaging.CompatibleMessageBodyDto
import app.superchat.messaging.MessageSecurityModeDto
import app.superchat.messaging.domain.CreateMessageReminderRequest
import app.superchat.messaging.domain.CreatePollRequest
import app.superchat.messaging.domain.EditMessageRequest
import app.superchat.messaging.domain.ForwardMessageRequest
import app.superchat.messaging.domain.ForwardedMessageSourceDto
import app.superchat.messaging.domain.MarkDeliveredRequest
import app.superchat.messaging.domain.MarkReadRequest
import app.superchat.messaging.domain.MemberRole
import app.superchat.messaging.domain.MentionContractValidation
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.MessagePage
import app.superchat.messaging.domain.MessageSearchHitDto
import app.superchat.messaging.domain.MessageSearchPage
import app.superchat.messaging.domain.MessageSearchRequest
import app.superchat.messaging.domain.MessageSearchValidation
import app.superchat.messaging.domain.MessageContractValidation
import app.superchat.messaging.domain.PersonalReminderDto
import app.superchat.messaging.domain.PersonalReminderPage
import app.superchat.messaging.domain.PersonalReminderStatus
import app.superchat.messaging.domain.RealtimeEvent
import app.superchat.messaging.domain.RoomMediaFilter
import app.superchat.messaging.domain.RoomMediaMessageDto
import app.superchat.messaging.domain.RoomMediaPage
import app.superchat.messaging.domain.ScheduleMessageRequest
import app.superchat.messaging.domain.ScheduledMessageDto
import app.superchat.messaging.domain.ScheduledMessagePage
import app.superchat.messaging.domain.ScheduledMessageStatus
import app.superchat.messaging.domain.SendMessageRequest
import app.superchat.messaging.domain.StatusResponse
import app.superchat.messaging.domain.ThreadSubscriptionDto
import app.superchat.messaging.domain.ToggleReactionRequest
import app.superchat.messaging.domain.UpdateMessageReminderRequest
import app.superchat.messaging.domain.UpdateThreadSubscriptionRequest
import app.superchat.messaging.domain.VotePollRequest
import app.superchat.messaging.domain.requireForwardable
import app.superchat.messaging.domain.roomMessageLinks
import app.superchat.messaging.resourceIdPattern
import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route

private const val MaxFutureSeconds = 365L * 86_400L

internal fun Route.messageRoutes(s: StandIn) {
    // The newest page first, each page in sending order; nextCursor reaches older messages.
    api(s, HttpMethod.Get, "/chats/{roomId}/messages") { u ->
        val before = cursorBefore()
        val limit = limit(50, 100)
        s.locked {
            val older = s.room(path("roomId"), u).messages.filter { it.seq < before }
            val page = older.takeLast(limit)
            MessagePage(page.map { s.dto(it, u.id) }, if (older.size > page.size) "before:${page.first().seq}" else null)
        }
    }

    api(s, HttpMethod.Post, "/chats/{roomId}/messages") { u ->
        val request = body<SendMessageRequest>()
        s.locked {
            s.rateLimit(u, "send", 120)
            s.dto(s.post(u, s.room(path("roomId"), u), request), u.id)
        }
    }

    api(s, HttpMethod.Get, "/chats/{roomId}/messages/{messageId}") { u ->
        s.locked { s.dto(s.message(s.room(path("roomId"), u), path("messageId")), u.id) }
    }

    api(s, HttpMethod.Put, "/chats/{roomId}/messages/{messageId}") { u ->
        val request = body<EditMessageRequest>()
        s.locked { s.dto(s.edit(u, s.room(path("roomId"), u), path("messageId"), request), u.id) }
    }

    api(s, HttpMethod.Delete, "/chats/{roomId}/messages/{messageId}") { u ->
        s.locked { s.dto(s.delete(u, s.room(path("roomId"), u), path("messageId")), u.id) }
    }

    api(s, HttpMethod.Post, "/chats/{roomId}/messages/{messageId}/forward") { u ->
        val request = body<ForwardMessageRequest>()
        s.locked {
            val source = s.message(s.room(path("roomId"), u), path("messageId"))
            s.dto(source, u.id).requireForwardable()
            val target = s.room(request.targetRoomId, u)
            val origin = source.forwardedFrom
                ?: ForwardedMessageSourceDto(source.roomId, source.id, source.authorId, s.nameOf(source.authorId), source.createdAt)
            val forwarded = s.post(u, target, SendMessageRequest(request.clientMessageId, source.text, source.attachments), forwardedFrom = origin)
            s.dto(forwarded, u.id)
        }
    }

    api(s, HttpMethod.Put, "/chats/{roomId}/messages/{messageId}/reaction") { u ->
        val request = body<ToggleReactionRequest>()
        s.locked { s.dto(s.react(u, s.room(path("roomId"), u), path("messageId"), request.emoji, request.reacted), u.id) }
    }

    api(s, HttpMethod.Put, "/chats/{roomId}/read") { u ->
        val messageId = body<MarkReadRequest>().messageId
        s.locked {
            s.receipt(u, s.room(path("roomId"), u), messageId, read = true)
            StatusResponse("ok")
        }
    }
    api(s, HttpMethod.Put, "/chats/{roomId}/delivered") { u ->
        val messageId = body<MarkDeliveredRequest>().messageId
        s.locked {
            s.receipt(u, s.room(path("roomId"), u), messageId, read = false)
            StatusResponse("ok")
        }
    }

    pollRoutes(s)
    reminderRoutes(s)

    api(s, HttpMethod.Get, "/chats/{roomId}/messages/{threadRootMessageId}/subscription") { u ->
        s.locked { s.threadSubscription(u, s.message(s.room(path("roomId"), u), path("threadRootMessageId"))) }
    }
    api(s, HttpMethod.Put, "/chats/{roomId}/messages/{threadRootMessageId}/subscription") { u ->
        val subscribed = body<UpdateThreadSubscriptionRequest>().subscribed
        s.locked {
            val root = s.message(s.room(path("roomId"), u), path("threadRootMessageId"))
            s.threadSubscriptions[u.id + "/" + root.id] = subscribed to isoNow()
            s.threadSubscription(u, root)
        }
    }

    // Every term must occur in a standard message of the caller's rooms; newest hits first.
    api(s, HttpMethod.Post, "/search/messages") { u ->
        val request = body<MessageSearchRequest>()
        val terms = MessageSearchValidation.terms(MessageSearchValidation.normalize(request.query)).map(String::lowercase)
        require(request.limit in 1..100) { "messaging_search_limit_invalid" }
        s.locked {
            s.rateLimit(u, "search", 60)
            MessageSearchPage(
                s.rooms.values.filter { u.id in it.members }
                    .flatMap { room -> room.messages.map { room to it } }
                    .filter { (_, m) ->
                        !m.gone && m.envelope?.mode != MessageSecurityModeDto.END_TO_END_ENCRYPTED &&
                            terms.all { it in m.text.lowercase() }
                    }
                    .sortedByDescending { it.second.seq }
                    .take(request.limit)
                    .map { (room, m) -> MessageSearchHitDto(room.id, s.title(room, u.id), m.id, m.authorId, s.nameOf(m.authorId), m.text, m.createdAt) },
            )
        }
    }

    // Attachments and links of the room's messages, newest first; filter is all, media, files or links.
    api(s, HttpMethod.Get, "/chats/{roomId}/media") { u ->
        val before = cursorBefore()
        val limit = limit(50, 100)
        val filter = query("filter")?.let { f -> RoomMediaFilter.entries.firstOrNull { it.name.equals(f, ignoreCase = true) } ?: invalid("room_media_filter_invalid") }
            ?: RoomMediaFilter.All
        s.locked {
            val entries = s.room(path("roomId"), u).messages.asReversed().asSequence()
                .filter { it.seq < before && !it.gone }
                .map { m ->
                    RoomMediaMessageDto(
                        messageId = m.id,
                        createdAt = m.createdAt,
                        attachments = m.attachments.filter { filter.accepts(it.kind) },
                        expiresAtEpochSeconds = m.expiresAt,
                        links = if (filter == RoomMediaFilter.All || filter == RoomMediaFilter.Links) roomMessageLinks(m.text) else emptyList(),
                    ) to m.seq
                }
                .filter { (entry, _) -> entry.attachments.isNotEmpty() || entry.links.isNotEmpty() }
                .take(limit + 1)
                .toList()
            RoomMediaPage(
                messages = entries.take(limit).map { it.first },
                nextCursor = if (entries.size > limit) "before:${entries[limit - 1].second}" else null,
                serverNowEpochSeconds = nowSeconds(),
            )
        }
    }
}

internal fun StandIn.edit(u: User, room: Room, messageId: String, request: EditMessageRequest): Msg {
    val m = message(room, messageId)
    if (m.authorId != u.id) forbidden("messaging_not_author")
    if (m.gone) conflict("messaging_message_gone")
    if (m.poll != null) conflict("messaging_poll_not_editable")
    CompatibleMessageBodyDto(request.text, request.contentEnvelope).requireValid()
    val encrypted = request.contentEnvelope?.mode == MessageSecurityModeDto.END_TO_END_ENCRYPTED
    if (encrypted != (room.security == app.superchat.messaging.domain.ConversationSecurityDto.EndToEndEncrypted)) {
        conflict("messaging_security_mode_mismatch")
    }
    MentionContractValidation.validate(request.text, request.mentions)
    if (request.mentions.any { it.userId !in room.members }) invalid("messaging_mention_not_member")
    if (request.text.isBlank() && m.attachments.isEmpty() && !encrypted) invalid("messaging_text_required")
    m.text = request.text
    m.envelope = request.contentEnvelope
    m.mentions = request.mentions
    m.editedAt = isoNow()
    broadcast(room, RealtimeEvent.TypeMessageUpdated, m)
    return m
}

/** The author, or an owner of a group, deletes; deleting again returns the deleted message. */
internal fun StandIn.delete(u: User, room: Room, messageId: String): Msg {
    val m = message(room, messageId)
    if (m.authorId != u.id && room.members.getValue(u.id).role != MemberRole.Owner) forbidden("messaging_not_author")
    if (m.deletedAt == null) {
        m.deletedAt = isoNow()
        broadcast(room, RealtimeEvent.TypeMessageDeleted, m)
    }
    return m
}

internal fun StandIn.react(u: User, room: Room, messageId: String, emoji: String, reacted: Boolean): Msg {
    val m = message(room, messageId)
    if (emoji.isBlank() || emoji.length > 16 || emoji.any(Char::isWhitespace)) invalid("messaging_reaction_invalid")
    if (m.gone) conflict("messaging_message_gone")
    if (reacted && emoji !in m.reactions && m.reactions.size >= 20) conflict("messaging_reactions_full")
    val by = m.reactions.getOrPut(emoji) { linkedSetOf() }
    if (if (reacted) by.add(u.id) else by.remove(u.id)) broadcast(room, RealtimeEvent.TypeReactionUpdated, m)
    return m
}

/** Receipts only move forward; reading implies delivery. Members hear of it as a read/delivered event. */
internal fun StandIn.receipt(u: User, room: Room, messageId: String, read: Boolean) {
    val m = message(room, messageId)
    val member = room.members.getValue(u.id)
    var moved = false
    if (m.seq > member.deliveredSeq) {
        member.deliveredSeq = m.seq
        member.deliveredId = m.id
        moved = !read
    }
    if (read && m.seq > member.readSeq) {
        member.readSeq = m.seq
        member.readId = m.id
        moved = true
    }
    if (!moved) return
    val type = if (read) RealtimeEvent.TypeRead else RealtimeEvent.TypeDelivered
    room.members.keys.forEach {
        emit(it, RealtimeEvent(type = type, roomId = room.id, userId = u.id, displayName = u.displayName, messageId = m.id))
    }
}

/** Without a choice of its own the caller follows threads they started or replied in. */
private fun StandIn.threadSubscription(u: User, root: Msg): ThreadSubscriptionDto {
    val (subscribed, updatedAt) = threadSubscriptions[u.id + "/" + root.id]
        ?: ((root.authorId == u.id || messages.values.any { it.replyTo == root.id && it.authorId == u.id }) to root.createdAt)
    return ThreadSubscriptionDto(root.roomId, root.id, subscribed, updatedAt)
}

private fun StandIn.pollMessage(room: Room, pollId: String): Msg =
    room.messages.firstOrNull { it.poll?.pollId == pollId && !it.gone } ?: notFound("messaging_poll_not_found")

private fun Route.pollRoutes(s: StandIn) {
    api(s, HttpMethod.Post, "/chats/{roomId}/polls") { u ->
        val request = body<CreatePollRequest>()
        val question = request.question.trim()
        val options = request.options.map(String::trim)
        if (question.isEmpty() || question.length > 300) invalid("messaging_poll_question_invalid")
        if (options.size !in 2..12 || options.any { it.isEmpty() || it.length > 100 } || options.distinct().size != options.size) {
            invalid("messaging_poll_options_invalid")
        }
        if (request.closesAtEpochSeconds?.let { it <= nowSeconds() || it > nowSeconds() + MaxFutureSeconds } == true) {
            invalid("messaging_poll_deadline_invalid")
        }
        s.locked {
            val poll = Poll(
                newId("poll"), u.id, question, options.map { newId("opt") to it }, request.multipleChoice,
                request.identityMode, request.closesAtEpochSeconds, isoNow(),
            )
            s.dto(s.post(u, s.room(path("roomId"), u), SendMessageRequest(request.clientMessageId, question), poll = poll), u.id)
        }
    }

    api(s, HttpMethod.Put, "/chats/{roomId}/polls/{pollId}/vote") { u ->
        val choice = body<VotePollRequest>().optionIds
        s.locked {
            val room = s.room(path("roomId"), u)
            val m = s.pollMessage(room, path("pollId"))
            val poll = m.poll!!
            if (poll.closedAt != null) conflict("messaging_poll_closed")
            val known = poll.options.map { it.first }
            if (choice.isEmpty() || choice.distinct().size != choice.size || choice.any { it !in known } ||
                (!poll.multipleChoice && choice.size != 1)
            ) {
                invalid("messaging_poll_vote_invalid")
            }
            poll.votes[u.id] = choice
            s.broadcast(room, RealtimeEvent.TypeMessageUpdated, m)
            s.dto(m, u.id)
        }
    }

    api(s, HttpMethod.Post, "/chats/{roomId}/polls/{pollId}/close") { u ->
        s.locked {
            val room = s.room(path("roomId"), u)
            val m = s.pollMessage(room, path("pollId"))
            val poll = m.poll!!
            if (poll.creatorId != u.id && room.members.getValue(u.id).role != MemberRole.Owner) forbidden("messaging_poll_creator_required")
            if (poll.closedAt == null) {
                poll.closedAt = isoNow()
                s.broadcast(room, RealtimeEvent.TypeMessageUpdated, m)
            }
            s.dto(m, u.id)
        }
    }
}

private fun futureTime(epochSeconds: Long, code: String): Long =
    epochSeconds.takeIf { it > nowSeconds() && it <= nowSeconds() + MaxFutureSeconds } ?: invalid(code)

private fun Route.reminderRoutes(s: StandIn) {
    api(s, HttpMethod.Post, "/chats/{roomId}/messages/{messageId}/reminder") { u ->
        val request = optionalBody<CreateMessageReminderRequest>() ?: invalid("messaging_reminder_invalid")
        require(resourceIdPattern.matches(request.clientReminderId)) { "messaging_reminder_id_invalid" }
        s.locked {
            val m = s.message(s.room(path("roomId"), u), path("messageId"))
            s.reminders.values.firstOrNull { it.userId == u.id && it.dto.clientReminderId == request.clientReminderId }?.let { return@locked it.dto }
            if (m.gone) conflict("messaging_message_gone")
            val now = isoNow()
            val reminder = PersonalReminderDto(
                newId("rem"), m.roomId, m.id, request.clientReminderId,
                futureTime(request.remindAtEpochSeconds, "messaging_reminder_time_invalid"), PersonalReminderStatus.Scheduled, now, now,
            )
            s.reminders[reminder.reminderId] = Owned(u.id, reminder)
            reminder
        }
    }
    api(s, HttpMethod.Get, "/reminders") { u ->
        val limit = limit(50, 100)
        s.locked {
            PersonalReminderPage(s.reminders.values.filter { it.userId == u.id }.map { it.dto }.sortedBy { it.remindAtEpochSeconds }.take(limit))
        }
    }
    api(s, HttpMethod.Put, "/reminders/{reminderId}") { u ->
        val at = futureTime(body<UpdateMessageReminderRequest>().remindAtEpochSeconds, "messaging_reminder_time_invalid")
        s.locked {
            val reminder = s.scheduledReminder(u, path("reminderId"))
            reminder.dto = reminder.dto.copy(remindAtEpochSeconds = at, updatedAt = isoNow())
            reminder.dto
        }
    }
    api(s, HttpMethod.Delete, "/reminders/{reminderId}") { u ->
        s.locked {
            val reminder = s.scheduledReminder(u, path("reminderId"))
            reminder.dto = reminder.dto.copy(status = PersonalReminderStatus.Cancelled, updatedAt = isoNow())
            reminder.dto
        }
    }

    api(s, HttpMethod.Post, "/chats/{roomId}/scheduled-messages") { u ->
        val request = body<ScheduleMessageRequest>()
        MessageContractValidation.validate(request.message)
        require(request.clientScheduleId.isNotBlank() && request.clientScheduleId.length <= 256) { "messaging_schedule_id_invalid" }
        val at = futureTime(request.scheduledForEpochSeconds, "messaging_schedule_time_invalid")
        s.locked {
            val room = s.room(path("roomId"), u)
            s.scheduled.values.firstOrNull { it.userId == u.id && it.dto.clientScheduleId == request.clientScheduleId }?.let { return@locked it.dto }
            val now = isoNow()
            val dto = ScheduledMessageDto(newId("sch"), room.id, request.clientScheduleId, at, request.message, ScheduledMessageStatus.Scheduled, now, now)
            s.scheduled[dto.scheduledMessageId] = Owned(u.id, dto)
            dto
        }
    }
    api(s, HttpMethod.Get, "/chats/{roomId}/scheduled-messages") { u ->
        s.locked {
            val room = s.room(path("roomId"), u)
            ScheduledMessagePage(
                s.scheduled.values.filter { it.userId == u.id && it.dto.roomId == room.id }.map { it.dto }.sortedBy { it.scheduledForEpochSeconds },
            )
        }
    }
    api(s, HttpMethod.Delete, "/chats/{roomId}/scheduled-messages/{scheduledMessageId}") { u ->
        s.locked {
            val room = s.room(path("roomId"), u)
            val record = s.scheduled[path("scheduledMessageId")]?.takeIf { it.userId == u.id && it.dto.roomId == room.id }
                ?: notFound("messaging_scheduled_message_not_found")
            if (record.dto.status != ScheduledMessageStatus.Scheduled) conflict("messaging_scheduled_message_not_pending")
            record.dto = record.dto.copy(status = ScheduledMessageStatus.Cancelled, updatedAt = isoNow())
            record.dto
        }
    }
}

private fun StandIn.scheduledReminder(u: User, reminderId: String): Owned<PersonalReminderDto> {
    val reminder = reminders[reminderId]?.takeIf { it.userId == u.id } ?: notFound("messaging_reminder_not_found")
    if (reminder.dto.status != PersonalReminderStatus.Scheduled) conflict("messaging_reminder_not_scheduled")
    return reminder
}

/** The message a rejected realtime send is acknowledged with, so the client's outbox lets it go. */
internal fun failedMessage(roomId: String, author: User, clientMessageId: String, text: String) = MessageDto(
    id = clientMessageId,
    roomId = roomId,
    authorId = author.id,
    authorName = author.displayName,
    text = text,
    createdAt = isoNow(),
    clientMessageId = clientMessageId,
    delivery = app.superchat.messaging.domain.DeliveryState.Failed,
)
