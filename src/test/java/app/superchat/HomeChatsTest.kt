/*
 * Runs home-screen chat list scenarios against the running server, using the harness that
 * StandInAppTest.start returns. Seeded users other than Anna act through standInClient. Tests
 * click, type and wait on texts and on view model state. Pull to refresh is simulated with raw
 * touch events on the activity's decor view.
 */
package app.superchat

import android.os.SystemClock
import android.view.MotionEvent
import app.superchat.messaging.client.MessagingAuthSession
import app.superchat.messaging.client.MessagingRestClient
import app.superchat.messaging.domain.MentionDto
import app.superchat.messaging.domain.RoomKind
import app.superchat.messaging.domain.SendMessageRequest
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Seeded in stubs/standin-users.json. */
internal val Boris = MessagingAuthSession("standin-token-boris-0002-a91e0c47d2f35b86", "user-boris-0002", "Борис Петров", trusted = true)

/** A REST client of the app acting as another seeded user of the stand-in on 8787. */
internal fun standInClient(session: MessagingAuthSession) =
    MessagingRestClient(HttpClient(OkHttp) { install(ContentNegotiation) { json() } }, "http://127.0.0.1:8787", { session })

/** The home's chats: filters, unread mentions, pull to refresh, new conversations and message search. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class HomeChatsTest : StandInAppTest() {
    // The mention spans 5 characters from 0, covering @ and the four letters of the name. A random
    // client id keeps each send distinct.
    private fun mentionAnna(roomId: String) = runBlocking {
        standInClient(Boris).send(roomId, SendMessageRequest(UUID.randomUUID().toString(), "@Анна глянь", mentions = listOf(MentionDto("user-anna-0001", 0, 5))))
    }

    /** Drags the chats list down from its top, as a finger pulls to refresh. */
    private fun pullDown(app: AppHarness) {
        // The finger goes down at y=310, then moves 20 times by 15 pixels, 16 ms apart, reaching
        // 310+300=610 at 320 ms. It lifts at 610 at 340 ms: a 300-pixel drag at the horizontal
        // centre.
        val view = app.activity.window.decorView
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float, at: Long) {
            val event = MotionEvent.obtain(start, start + at, action, view.width / 2f, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            // Idles after each event so Compose handles it before the next one.
            app.idle()
        }
        send(MotionEvent.ACTION_DOWN, 310f, 0)
        for (step in 1..20) send(MotionEvent.ACTION_MOVE, 310f + step * 15f, step * 16L)
        send(MotionEvent.ACTION_UP, 610f, 340)
    }

    @Test
    fun filtersShowUnreadMentionsAndGroupsAndPullingDownReloadsTheRooms() {
        // The mention is sent before the app starts, so the first load of rooms already includes
        // it.
        mentionAnna("room-team-0001")
        val app = start()
        app.click("Непрочитанные")
        assertTrue("Команда" in app.texts())
        assertFalse("Вера Козлова" in app.texts())
        // The unread mention shows as an @ marker.
        assertTrue("@" in app.texts())
        app.click("Группы")
        assertEquals(listOf("Команда"), app.texts().filter { it in setOf("Команда", "Вера Козлова", "Борис Петров") })

        // A mention in a room the list already shows counts once the rooms are reloaded.
        app.click("Непрочитанные")
        // Realtime must be connected before the second mention, so that the message arrives by
        // push.
        app.await { app.viewModel.state.value.realtimeConnected.takeIf { it } }
        mentionAnna("room-anna-boris-0003")
        app.await { app.viewModel.state.value.messages["room-anna-boris-0003"]?.takeIf { list -> list.any { it.text == "@Анна глянь" } } }
        // The message is in state, but the filtered list does not show the room until the pull
        // reloads the rooms.
        assertFalse("Борис Петров" in app.texts())
        pullDown(app)
        app.awaitText("Борис Петров")
    }

    @Test
    fun newConversationFindsPeopleAndCreatesADirectRoomAndAGroup() {
        val app = start()
        app.click("Новый разговор")
        app.awaitText("Вера Козлова")
        // Searching narrows the suggestions, and Vera dropping out shows the search was applied.
        app.type("Найти участника в superchat", "Глеб")
        app.click("Найти")
        app.awaitText("Вера Козлова", shown = false)
        app.click("Написать")
        val direct = app.await { app.viewModel.state.value.selectedRoom?.takeIf { it.kind == RoomKind.Direct } }
        assertEquals("Глеб Орлов", direct.title)
        // Closes the new room so the home screen is back for the group.
        app.viewModel.closeRoom()

        app.click("Новый разговор")
        app.awaitText("Вера Козлова")
        // Two people are picked, then the group is named and created.
        app.click("Вера Козлова")
        app.click("Глеб Орлов")
        app.type("Название группы", "Проект")
        app.click("Создать группу")
        val group = app.await { app.viewModel.state.value.selectedRoom?.takeIf { it.kind == RoomKind.Group } }
        assertEquals("Проект", group.title)
    }

    @Test
    fun messageSearchFindsTextInStandardRoomsAndOpensTheRoom() {
        val app = start()
        // A word with no match comes first. The match in Vera's direct room then shows as author
        // and text, and clicking it opens that room.
        app.type("Поиск", "нет такого слова")
        app.click("В сообщениях")
        app.awaitText("В сообщениях ничего не найдено")
        app.type("Поиск", "отчёт")
        app.click("В сообщениях")
        app.awaitText("Вера Козлова: Анна, пришлёшь отчёт?")
        app.click("Вера Козлова: Анна, пришлёшь отчёт?")
        app.await { app.viewModel.state.value.selectedRoomId?.takeIf { it == "room-anna-vera-0002" } }
    }
}
