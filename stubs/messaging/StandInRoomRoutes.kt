// Part of the messaging server stand-in (stubs/) for tests and the start command: rooms, members, preferences and the disappearing policy.
package app.superchat.stubs

import app.superchat.messaging.domain.AddRoomMemberRequest
import app.superchat.messaging.domain.CreateRoomRequest
import app.superchat.messaging.domain.DisappearingMessagePolicyDto
import app.superchat.messaging.domain.MemberRole
import app.superchat.messaging.domain.RoomKind
import app.superchat.messaging.domain.RoomListResponse
import app.superchat.messaging.domain.UpdatePreferencesRequest
import app.superchat.messaging.domain.UpdateRoomMemberRoleRequest
import app.superchat.messaging.domain.UpdateRoomRequest
import app.superchat.messaging.domain.disappearingMessageDeadline
import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route

private const val MaxRoomMembers = 200

internal fun Route.roomRoutes(s: StandIn) {
    // Newest activity first; a query keeps the rooms whose title (as the caller sees it) contains it.
    api(s, HttpMethod.Get, "/chats") { u ->
        val search = query("query")?.trim()?.lowercase()
        s.locked {
            RoomListResponse(
                s.rooms.values.filter { u.id in it.members }
                    .filter { search == null || search in s.title(it, u.id).lowercase() }
                    .sortedByDescending { it.seq }
                    .map { s.roomDto(it, u.id) },
            )
        }
    }

    api(s, HttpMethod.Post, "/chats") { u ->
        val request = body<CreateRoomRequest>()
        s.locked {
            s.rateLimit(u, "create_room", 30)
            val others = request.members.map { it.userId }.filter { it != u.id }.distinct().map(s::user)
            when (request.kind) {
                RoomKind.Direct -> {
                    val other = others.singleOrNull() ?: invalid("messaging_direct_member_invalid")
                    if (other.id in u.blocks || u.id in other.blocks) forbidden("messaging_blocked")
                    // One direct room per pair: asking again returns the existing one.
                    s.rooms.values.firstOrNull { it.kind == RoomKind.Direct && it.members.keys == setOf(u.id, other.id) }
                        ?.let { return@locked s.roomDto(it, u.id) }
                }
                RoomKind.Group -> {
                    if (others.isEmpty() || others.size >= MaxRoomMembers) invalid("messaging_group_members_invalid")
                    val title = request.title?.trim()
                    if (title.isNullOrEmpty() || title.length > 100) invalid("messaging_room_title_invalid")
                }
                else -> invalid("messaging_room_kind_unsupported")
            }
            val room = Room(newId("room"), request.kind, request.title?.trim().orEmpty(), ++s.seq)
            room.members[u.id] = Member(u.id, MemberRole.Owner, isoNow())
            others.forEach { room.members[it.id] = Member(it.id, MemberRole.Member, isoNow()) }
            s.rooms[room.id] = room
            s.roomChanged(room)
            s.roomDto(room, u.id)
        }
    }

    api(s, HttpMethod.Get, "/chats/{roomId}") { u -> s.locked { s.details(s.room(path("roomId"), u), u.id) } }

    api(s, HttpMethod.Put, "/chats/{roomId}") { u ->
        val title = body<UpdateRoomRequest>().title.trim()
        s.locked {
            val room = s.ownedGroup(path("roomId"), u)
            if (title.isEmpty() || title.length > 100) invalid("messaging_room_title_invalid")
            room.title = title
            s.roomChanged(room)
            s.details(room, u.id)
        }
    }

    api(s, HttpMethod.Post, "/chats/{roomId}/members") { u ->
        val request = body<AddRoomMemberRequest>()
        s.locked {
            val room = s.ownedGroup(path("roomId"), u)
            val added = s.user(request.userId)
            if (added.id in room.members) conflict("messaging_member_exists")
            if (room.members.size >= MaxRoomMembers) conflict("messaging_room_full")
            if (u.id in added.blocks) forbidden("messaging_blocked")
            room.members[added.id] = Member(added.id, MemberRole.Member, isoNow())
            s.roomChanged(room)
            s.details(room, u.id)
        }
    }

    api(s, HttpMethod.Put, "/chats/{roomId}/members/role") { u ->
        val request = body<UpdateRoomMemberRoleRequest>()
        s.locked {
            val room = s.ownedGroup(path("roomId"), u)
            val member = room.members[request.userId] ?: notFound("messaging_member_not_found")
            if (request.role == MemberRole.Member && member.role == MemberRole.Owner &&
                room.members.values.count { it.role == MemberRole.Owner } == 1
            ) {
                conflict("messaging_last_owner")
            }
            member.role = request.role
            s.roomChanged(room)
            s.details(room, u.id)
        }
    }

    api(s, HttpMethod.Post, "/chats/{roomId}/members/remove") { u ->
        val userId = body<AddRoomMemberRequest>().userId
        s.locked {
            val room = s.ownedGroup(path("roomId"), u)
            if (userId == u.id) invalid("messaging_remove_self")
            room.members.remove(userId) ?: notFound("messaging_member_not_found")
            s.roomChanged(room, alsoTo = listOf(userId))
            s.details(room, u.id)
        }
    }

    // The last owner leaving hands the room to the longest-standing member.
    api(s, HttpMethod.Post, "/chats/{roomId}/leave") { u ->
        s.locked {
            val room = s.room(path("roomId"), u)
            room.members.remove(u.id)
            if (room.members.values.none { it.role == MemberRole.Owner }) room.members.values.firstOrNull()?.role = MemberRole.Owner
            s.roomChanged(room, alsoTo = listOf(u.id))
            s.details(room, u.id)
        }
    }

    api(s, HttpMethod.Put, "/chats/{roomId}/preferences") { u ->
        val muted = body<UpdatePreferencesRequest>().muted
        s.locked {
            val room = s.room(path("roomId"), u)
            room.members.getValue(u.id).muted = muted
            s.roomDto(room, u.id)
        }
    }

    api(s, HttpMethod.Get, "/chats/{roomId}/disappearing-messages") { u -> s.locked { s.room(path("roomId"), u).disappearing } }

    // The shared deadline rule refuses a policy for an E2EE room; messages sent later carry the deadline.
    api(s, HttpMethod.Put, "/chats/{roomId}/disappearing-messages") { u ->
        val policy = body<DisappearingMessagePolicyDto>()
        s.locked {
            val room = s.room(path("roomId"), u)
            if (room.kind == RoomKind.Group && room.members.getValue(u.id).role != MemberRole.Owner) {
                forbidden("messaging_room_owner_required")
            }
            disappearingMessageDeadline(policy, room.security, nowSeconds(), serverFeatureEnabled = true)
            room.disappearing = policy
            s.roomChanged(room)
            policy
        }
    }
}

private fun StandIn.ownedGroup(roomId: String, u: User): Room {
    val room = room(roomId, u)
    if (room.kind != RoomKind.Group) conflict("messaging_room_not_group")
    if (room.members.getValue(u.id).role != MemberRole.Owner) forbidden("messaging_room_owner_required")
    return room
}
