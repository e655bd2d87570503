/*
 * Exercises SuperchatReducer.reduce as a pure function from state and action to a new state. It
 * covers three rules: validation of the sign-in name, the selection when the room list is
 * replaced, and pruning of the user-to-direct-room map. Each test builds a SuperchatState directly
 * and inspects the copy that comes back.
 */
package app.superchat

import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SuperchatReducerTest {
    private val direct = RoomDto(id = "r-direct", kind = RoomKind.Direct, title = "Анна")
    private val group = RoomDto(id = "r-group", kind = RoomKind.Group, title = "Команда")

    @Test
    fun signInTrimsTheNameAndRejectsBlankOrOverlongNames() {
        // Sign-in trims the surrounding spaces, sets loading and clears the earlier error.
        val signingIn = SuperchatReducer.reduce(SuperchatState(errorMessage = "old"), SuperchatAction.SignIn("  Анна  "))
        assertEquals("Анна", signingIn.signedInName)
        assertTrue(signingIn.loading)
        assertNull(signingIn.errorMessage)
        // 80 characters is the longest name accepted.
        assertEquals("x".repeat(80), SuperchatReducer.reduce(SuperchatState(), SuperchatAction.SignIn("x".repeat(80))).signedInName)

        // A blank name trims to empty and 81 characters is one over the limit, and both are
        // refused with the same message.
        for (name in listOf("   ", "x".repeat(81))) {
            val failure = assertThrows(IllegalArgumentException::class.java) {
                SuperchatReducer.reduce(SuperchatState(), SuperchatAction.SignIn(name))
            }
            assertEquals("display_name_invalid", failure.message)
        }
    }

    @Test
    fun roomsSynchronizedKeepsASurvivingSelectionAndDropsAVanishedOne() {
        val opened = SuperchatState(rooms = listOf(direct, group), selectedRoomId = group.id, memberListOpen = true)

        // The selected group room survives, so the selection and the open member list stay as they
        // were.
        val kept = SuperchatReducer.reduce(opened, SuperchatAction.RoomsSynchronized(listOf(group)))
        assertEquals(group.id, kept.selectedRoomId)
        assertTrue(kept.memberListOpen)

        // When the selected room disappears, the selection is cleared and the member list closes
        // with it.
        val dropped = SuperchatReducer.reduce(opened, SuperchatAction.RoomsSynchronized(listOf(direct)))
        assertNull(dropped.selectedRoomId)
        assertFalse(dropped.memberListOpen)
        assertEquals(listOf(direct), dropped.rooms)
    }

    @Test
    fun directRoomMappingsArePrunedToRoomsStillPresentAsDirect() {
        val asGroup = direct.copy(kind = RoomKind.Group)
        // u2 points at a room that is not in the list and u3 at a group room, so only u1 should
        // survive.
        val mapped = SuperchatState(directRoomIdsByUserId = mapOf("u1" to direct.id, "u2" to "r-gone", "u3" to group.id))

        assertEquals(
            mapOf("u1" to direct.id),
            SuperchatReducer.reduce(mapped, SuperchatAction.RoomsSynchronized(listOf(direct, group))).directRoomIdsByUserId,
        )
        // RoomsLoaded prunes the same way: a direct room now reported as a group loses its
        // mapping.
        assertEquals(
            emptyMap<String, String>(),
            SuperchatReducer.reduce(mapped, SuperchatAction.RoomsLoaded(listOf(asGroup))).directRoomIdsByUserId,
        )
    }
}
