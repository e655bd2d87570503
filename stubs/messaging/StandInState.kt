// Part of the messaging server stand-in (stubs/) for tests and the start command: the in-memory state, its records and fan-out.
package app.superchat.stubs

import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.DeviceRegistryEntryDto
import app.superchat.messaging.MessageSecurityModeDto
import app.superchat.messaging.MlsControlMessageDto
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.ConversationSecurityDto
import app.superchat.messaging.domain.DeliveryState
import app.superchat.messaging.domain.DisappearingMessagePolicyDto
import app.superchat.messaging.domain.E2eeActivationStateDto
import app.superchat.messaging.domain.E2eePreparationDto
import app.superchat.messaging.domain.ForwardedMessageSourceDto
import app.superchat.messaging.domain.MemberDto
import app.superchat.messaging.domain.MemberRole
import app.superchat.messaging.domain.MentionDto
import app.superchat.messaging.MessageContentEnvelopeDto
import app.superchat.messaging.domain.MessageContractValidation
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.PersonalReminderStatus
import app.superchat.messaging.domain.PollDto
import app.superchat.messaging.domain.PollIdentityMode
import app.superchat.messaging.domain.PollOptionDto
import app.superchat.messaging.domain.PollStatus
import app.superchat.messaging.domain.PushEventDto
import app.superchat.messaging.domain.ReactionDto
import app.superchat.messaging.domain.RealtimeEvent
import app.superchat.messaging.domain.ReplyPreviewDto
import app.superchat.messaging.domain.RoomDetailsDto
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomKind
import app.superchat.messaging.domain.ScheduledMessageStatus
import app.superchat.messaging.domain.SendMessageRequest
import app.superchat.messaging.domain.disappearingMessageDeadline
import app.superchat.messaging.server.WebSocketTicketStore
import io.ktor.websocket.Frame
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.Serializable

@Serializable
internal class SeedFile(val tenantId: String, val users: List<SeedUser>, val rooms: List<SeedRoom> = emptyList())

@Serializable
internal class SeedUser(
    val userId: String,
    val displayName: String,
    val phoneNumber: String,
    val token: String,
    val roles: Set<String> = emptySet(),
)

/** Direct rooms take their title from the other member; the first member owns the room. */
@Serializable
internal class SeedRoom(
    val roomId: String,
    val kind: RoomKind,
    val title: String = "",
    val members: List<String>,
    val messages: List<SeedMessage> = emptyList(),
)

@Serializable
internal class SeedMessage(val authorId: String, val text: String)

internal const val TenantAdminRole = "tenant_admin"

internal class User(
    val id: String,
    val displayName: String,
    var phone: String,
    val token: String,
    val roles: Set<String>,
) {
    val firstSeenAt = isoNow()
    var lastSeenAt = firstSeenAt
    var discoverable = true
    var discoverableUpdatedAt: String? = null

    /** Blocked user id to the time of blocking. */
    val blocks = LinkedHashMap<String, String>()
}

internal class Member(val userId: String, var role: MemberRole, val joinedAt: String) {
    var muted = false
    var deliveredSeq = 0L
    var readSeq = 0L
    var deliveredId: String? = null
    var readId: String? = null
}

internal class Room(val id: String, val kind: RoomKind, var title: String, var seq: Long) {
    val members = LinkedHashMap<String, Member>()
    val messages = mutableListOf<Msg>()
    var security = ConversationSecurityDto.Standard
    var epoch = 0L
    var activation = E2eeActivationStateDto.Standard
    var preparation: E2eePreparationDto? = null
    var disappearing = DisappearingMessagePolicyDto()

    // The E2EE control relay: every recipient copy, replays by clientControlId, acks by device.
    var controlSeq = 0L
    val controls = mutableListOf<MlsControlMessageDto>()
    val controlReplays = HashMap<String, List<MlsControlMessageDto>>()
    val acks = HashMap<String, Long>()
    val claims = HashMap<String, List<DevicePublicBundleDto>>()
}

internal class Poll(
    val pollId: String,
    val creatorId: String,
    val question: String,
    val options: List<Pair<String, String>>,
    val multipleChoice: Boolean,
    val identityMode: PollIdentityMode,
    val closesAt: Long?,
    val createdAt: String,
) {
    var closedAt: String? = null
    val votes = HashMap<String, List<String>>()

    fun dto(viewer: String) = PollDto(
        pollId = pollId,
        creatorUserId = creatorId,
        question = question,
        options = options.map { (id, text) ->
            PollOptionDto(id, text, votes.values.count { id in it }, id in votes[viewer].orEmpty())
        },
        multipleChoice = multipleChoice,
        identityMode = identityMode,
        status = if (closedAt == null) PollStatus.Open else PollStatus.Closed,
        totalVoters = votes.values.count { it.isNotEmpty() },
        closesAtEpochSeconds = closesAt,
        createdAt = createdAt,
        closedAt = closedAt,
    )
}

internal class Msg(
    val id: String,
    val seq: Long,
    val roomId: String,
    val authorId: String,
    var text: String,
    val createdAt: String,
    val clientMessageId: String?,
    var attachments: List<AttachmentDto>,
    val replyTo: String?,
    var envelope: MessageContentEnvelopeDto?,
    var mentions: List<MentionDto>,
    val poll: Poll?,
    val expiresAt: Long?,
    val forwardedFrom: ForwardedMessageSourceDto?,
) {
    var editedAt: String? = null
    var deletedAt: String? = null
    var expiredAt: Long? = null

    /** Emoji to the users who reacted with it, in first-use order. */
    val reactions = LinkedHashMap<String, MutableSet<String>>()
    val gone get() = deletedAt != null || expiredAt != null
}

internal class Device(val userId: String, var bundle: DevicePublicBundleDto) {
    var revokedAt: Long? = null
    val keyPackages = ArrayDeque<DevicePublicBundleDto>()
    val active get() = revokedAt == null && bundle.expiresAtEpochSeconds > nowSeconds()

    fun entry() = DeviceRegistryEntryDto(
        userId = userId,
        deviceId = bundle.deviceId,
        protocol = bundle.protocol,
        createdAtEpochSeconds = bundle.createdAtEpochSeconds,
        expiresAtEpochSeconds = bundle.expiresAtEpochSeconds,
        revokedAtEpochSeconds = revokedAt,
        availableKeyPackageCount = keyPackages.size,
    )
}

/** A record whose DTO does not name its owner. */
internal class Owned<T>(val userId: String, var dto: T)

/** The whole state; every read and change holds its lock. */
internal class StandIn(seed: SeedFile, val liveKitUrl: String, private val onDelivery: (StandInDelivery) -> Unit) {
    val tenantId = seed.tenantId
    @Volatile var baseUrl = ""
    val users = LinkedHashMap<String, User>()
    val usersByToken = HashMap<String?, User>()
    val rooms = LinkedHashMap<String, Room>()
    val messages = HashMap<String, Msg>()
    val deliveries = mutableListOf<StandInDelivery>()
    val sockets = HashMap<String, MutableSet<SendChannel<Frame>>>()
    val tickets = WebSocketTicketStore(::nowSeconds, { randomToken() })
    val rates = HashMap<String, LongArray>()
    val devices = LinkedHashMap<String, Device>()
    val pushEndpoints = LinkedHashMap<String, Owned<PushEndpointRecord>>()
    val pushEvents = HashMap<String, Owned<PushEventDto>>()
    val calls = LinkedHashMap<String, Call>()
    val uploads = HashMap<String, Upload>()
    val reminders = LinkedHashMap<String, Owned<app.superchat.messaging.domain.PersonalReminderDto>>()
    val scheduled = LinkedHashMap<String, Owned<app.superchat.messaging.domain.ScheduledMessageDto>>()
    val threadSubscriptions = HashMap<String, Pair<Boolean, String>>()
    val account = AccountState()
    val trusted = TrustedDeviceState()
    var seq = 0L
    private var lastStampMillis = 0L

    init {
        seed.users.forEach { u ->
            require(u.token.length >= 32) { "standin_token_too_short" }
            val user = User(u.userId, u.displayName, u.phoneNumber, u.token, u.roles)
            users[user.id] = user
            usersByToken[user.token] = user
        }
        seed.rooms.forEach { r ->
            val room = Room(r.roomId, r.kind, r.title, ++seq)
            r.members.forEachIndexed { index, userId ->
                require(userId in users) { "standin_seed_member_unknown" }
                room.members[userId] = Member(userId, if (index == 0) MemberRole.Owner else MemberRole.Member, isoNow())
            }
            rooms[room.id] = room
            r.messages.forEachIndexed { index, m ->
                post(users.getValue(m.authorId), room, SendMessageRequest("seed-${room.id}-$index", m.text))
            }
        }
    }

    inline fun <T> locked(block: () -> T): T = synchronized(this) { block() }

    /** Message times strictly increase, so createdAt orders messages as their sequence does. */
    fun stamp(): Long {
        lastStampMillis = maxOf(System.currentTimeMillis(), lastStampMillis + 1)
        return lastStampMillis
    }

    fun user(userId: String): User = users[userId] ?: notFound("messaging_user_not_found")
    fun nameOf(userId: String): String = users[userId]?.displayName ?: "Unknown"

    /** The room as its member [user] may see it; others get 404 as if it did not exist. */
    fun room(roomId: String, user: User): Room =
        rooms[roomId]?.takeIf { user.id in it.members } ?: notFound("messaging_room_not_found")

    fun message(room: Room, messageId: String): Msg =
        messages[messageId]?.takeIf { it.roomId == room.id } ?: notFound("messaging_message_not_found")

    fun requireAdmin(user: User) {
        if (TenantAdminRole !in user.roles) forbidden("messaging_tenant_admin_required")
    }

    /** A fixed window of [max] calls a minute per user and action; beyond it 429 with Retry-After. */
    fun rateLimit(user: User, action: String, max: Int) {
        val now = nowSeconds()
        val window = rates.getOrPut(user.id + "/" + action) { longArrayOf(now, 0) }
        if (now - window[0] >= 60) {
            window[0] = now
            window[1] = 0
        }
        if (++window[1] > max) {
            throw StandInError(io.ktor.http.HttpStatusCode.TooManyRequests, "messaging_rate_limited", 60 - (now - window[0]))
        }
    }

    fun title(room: Room, viewer: String): String = when (room.kind) {
        RoomKind.Direct -> room.members.keys.firstOrNull { it != viewer }?.let(::nameOf) ?: room.title.ifBlank { "Direct" }
        else -> room.title
    }

    fun roomDto(room: Room, viewer: String): RoomDto {
        val readSeq = room.members[viewer]?.readSeq ?: Long.MAX_VALUE
        return RoomDto(
            id = room.id,
            kind = room.kind,
            title = title(room, viewer),
            securityMode = room.security,
            securityActivationEpoch = room.epoch,
            e2eeActivationState = room.activation,
            e2eePreparation = room.preparation,
            unreadMentionCount = room.messages.count { m ->
                m.seq > readSeq && !m.gone && m.authorId != viewer && m.mentions.any { it.userId == viewer }
            },
        )
    }

    fun memberDtos(room: Room): List<MemberDto> = room.members.values.map { m ->
        MemberDto(m.userId, nameOf(m.userId), m.role, m.joinedAt, m.muted, m.deliveredId, m.readId)
    }

    fun details(room: Room, viewer: String) = RoomDetailsDto(roomDto(room, viewer), memberDtos(room))

    /** The message as [viewer] sees it: own reactions and votes, receipts of the other members. */
    fun dto(m: Msg, viewer: String): MessageDto {
        val room = rooms.getValue(m.roomId)
        val others = room.members.values.filter { it.userId != m.authorId }
        val deliveredTo = others.count { it.deliveredSeq >= m.seq }
        val readBy = others.count { it.readSeq >= m.seq }
        val gone = m.gone
        return MessageDto(
            id = m.id,
            roomId = m.roomId,
            authorId = m.authorId,
            authorName = nameOf(m.authorId),
            text = if (gone) "" else m.text,
            createdAt = m.createdAt,
            clientMessageId = m.clientMessageId,
            attachments = if (gone) emptyList() else m.attachments,
            delivery = when {
                readBy > 0 -> DeliveryState.Read
                deliveredTo > 0 -> DeliveryState.Delivered
                else -> DeliveryState.Sent
            },
            deliveredTo = deliveredTo,
            readBy = readBy,
            replyTo = m.replyTo?.let { messages[it] }?.let { r ->
                ReplyPreviewDto(r.id, r.authorId, nameOf(r.authorId), if (r.gone) "" else r.text, deleted = r.deletedAt != null)
            },
            editedAt = m.editedAt,
            deletedAt = m.deletedAt,
            reactions = if (gone) emptyList() else m.reactions.filterValues { it.isNotEmpty() }
                .map { (emoji, by) -> ReactionDto(emoji, by.size, viewer in by) },
            contentEnvelope = if (gone) null else m.envelope,
            mentions = if (gone) emptyList() else m.mentions,
            poll = if (gone) null else m.poll?.dto(viewer),
            expiresAtEpochSeconds = m.expiresAt,
            expiredAtEpochSeconds = m.expiredAt,
            forwardedFrom = m.forwardedFrom,
        )
    }

    /** Sends [event] to every open WebSocket of [userId]. */
    fun emit(userId: String, event: RealtimeEvent) {
        val text = standInJson.encodeToString(RealtimeEvent.serializer(), event)
        sockets[userId]?.forEach { it.trySend(Frame.Text(text)) }
    }

    /** A message event to every member, each with the message as that member sees it. */
    fun broadcast(room: Room, type: String, m: Msg, alsoTo: Collection<String> = emptyList()) {
        (room.members.keys + alsoTo).forEach { uid ->
            emit(uid, RealtimeEvent(type = type, roomId = room.id, message = dto(m, uid), messageId = m.id))
        }
    }

    fun roomChanged(room: Room, alsoTo: Collection<String> = emptyList()) {
        val members = memberDtos(room)
        (room.members.keys + alsoTo).forEach { uid ->
            emit(uid, RealtimeEvent(type = RealtimeEvent.TypeRoomChanged, roomId = room.id, room = roomDto(room, uid), members = members))
        }
    }

    fun deliver(channel: String, to: String, data: Map<String, String>) {
        val delivery = StandInDelivery(channel, to, data)
        deliveries += delivery
        onDelivery(delivery)
    }

    /**
     * Records a push event for [userId] and sends its FCM data (eventId, v, type and [extra]) to
     * each of the user's enabled endpoints. Without one nothing is recorded.
     */
    fun push(userId: String, fcmType: String, extra: Map<String, String> = emptyMap(), build: (String, String) -> PushEventDto) {
        val endpoints = pushEndpoints.values.filter { it.userId == userId && it.dto.dto.enabled }
        if (endpoints.isEmpty()) return
        val eventId = newId("evt")
        pushEvents[eventId] = Owned(userId, build(eventId, isoNow()))
        endpoints.forEach { deliver("fcm", it.dto.installationId, mapOf("eventId" to eventId, "v" to "1", "type" to fcmType) + extra) }
    }

    /**
     * Posts [request] as [author]: a replayed clientMessageId returns the first message; the
     * shared contract validation, blocks, the room's security mode and its disappearing policy
     * apply. Members get the message over the WebSocket, muted ones a push only when mentioned.
     */
    fun post(
        author: User,
        room: Room,
        request: SendMessageRequest,
        poll: Poll? = null,
        forwardedFrom: ForwardedMessageSourceDto? = null,
    ): Msg {
        room.messages.firstOrNull { it.authorId == author.id && it.clientMessageId == request.clientMessageId }?.let { return it }
        MessageContractValidation.validate(request)
        if (room.kind == RoomKind.Direct && room.members.keys.any { other ->
                other != author.id && (users[other]?.blocks?.containsKey(author.id) == true || other in author.blocks)
            }
        ) {
            forbidden("messaging_blocked")
        }
        val encrypted = request.contentEnvelope?.mode == MessageSecurityModeDto.END_TO_END_ENCRYPTED
        if (room.security == ConversationSecurityDto.EndToEndEncrypted && !encrypted) conflict("messaging_e2ee_required")
        if (room.security == ConversationSecurityDto.Standard && encrypted) conflict("messaging_e2ee_not_active")
        request.replyToMessageId?.let { message(room, it) }
        if (request.mentions.any { it.userId !in room.members }) invalid("messaging_mention_not_member")
        // A forward carries the source's attachments as they are; a new message binds its uploads.
        val attachments = if (forwardedFrom != null) request.attachments else request.attachments.map { bindAttachment(author, room, it.id) }
        val millis = stamp()
        val expiresAt = if (room.security == ConversationSecurityDto.Standard) {
            disappearingMessageDeadline(room.disappearing, room.security, millis / 1_000, serverFeatureEnabled = true)?.expiresAtEpochSeconds
        } else {
            null
        }
        val m = Msg(
            newId("msg"), ++seq, room.id, author.id, request.text, iso(millis), request.clientMessageId, attachments,
            request.replyToMessageId, request.contentEnvelope, request.mentions, poll, expiresAt, forwardedFrom,
        )
        room.messages += m
        messages[m.id] = m
        room.seq = m.seq
        if (forwardedFrom == null) attachments.forEach { uploads[it.id]?.messageId = m.id }
        room.members[author.id]?.let {
            it.deliveredSeq = m.seq
            it.readSeq = m.seq
        }
        broadcast(room, RealtimeEvent.TypeMessage, m)
        room.members.values.filter { it.userId != author.id }.forEach { member ->
            val mentioned = m.mentions.any { it.userId == member.userId }
            if (!member.muted || mentioned) {
                push(member.userId, "message") { eventId, createdAt ->
                    PushEventDto(eventId, "message", room.id, m.id, createdAt, mentioned = mentioned)
                }
            }
        }
        return m
    }

    /** Work that falls due with time passing; runs every second. */
    fun tick() = locked {
        val now = nowSeconds()
        rooms.values.forEach { room ->
            room.messages.filter { it.expiresAt != null && it.expiredAt == null && it.expiresAt <= now }.forEach { m ->
                m.expiredAt = now
                broadcast(room, RealtimeEvent.TypeMessageExpired, m)
            }
            room.messages.filter { m -> m.poll?.let { it.closedAt == null && it.closesAt != null && it.closesAt <= now } == true }.forEach { m ->
                m.poll?.closedAt = isoNow()
                broadcast(room, RealtimeEvent.TypeMessageUpdated, m)
            }
        }
        reminders.values.filter { it.dto.status == PersonalReminderStatus.Scheduled && it.dto.remindAtEpochSeconds <= now }.forEach { r ->
            r.dto = r.dto.copy(status = PersonalReminderStatus.Delivered, updatedAt = isoNow())
            push(r.userId, "message") { eventId, createdAt ->
                PushEventDto(eventId, "personal_reminder", r.dto.roomId, r.dto.messageId, createdAt, personalReminderId = r.dto.reminderId)
            }
        }
        scheduled.values.filter { it.dto.status == ScheduledMessageStatus.Scheduled && it.dto.scheduledForEpochSeconds <= now }.forEach { s ->
            s.dto = try {
                val sent = post(user(s.userId), room(s.dto.roomId, user(s.userId)), s.dto.message)
                s.dto.copy(status = ScheduledMessageStatus.Sent, sentMessageId = sent.id, updatedAt = isoNow())
            } catch (e: StandInError) {
                s.dto.copy(status = ScheduledMessageStatus.Failed, failureCode = e.code, updatedAt = isoNow())
            } catch (e: IllegalArgumentException) {
                s.dto.copy(status = ScheduledMessageStatus.Failed, failureCode = "message_contract_invalid", updatedAt = isoNow())
            }
        }
        expireCalls(now)
    }
}
