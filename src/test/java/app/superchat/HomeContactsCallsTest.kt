package app.superchat

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import app.superchat.messaging.client.MessagingAuthSession
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.RoomKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Two address-book rows: Вера (in superchat) and Дима (not). */
class StandInContactsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.NORMALIZED_NUMBER)).apply {
            addRow(arrayOf("Вера", "8 999 000-00-03", "+79990000003"))
            addRow(arrayOf("Дима", "+7 999 000-00-77", "+79990000077"))
        }
    /**
     * Type lookup and the write methods are inert because the tests only read from this provider.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** The home's contacts and calls sections against the messaging stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class HomeContactsCallsTest : StandInAppTest() {
    @Test
    fun contactsAreDiscoveredAfterTheDisclosureLookedUpByNumberWrittenToAndInvited() {
        // Registered before start, so any contacts query the app makes resolves to the two fixed
        // rows.
        Robolectric.setupContentProvider(StandInContactsProvider::class.java, ContactsContract.AUTHORITY)
        // READ_CONTACTS is granted in beforeStart, so the permission is already held when the
        // in-app disclosure is accepted.
        val app = start(beforeStart = {
            shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>())
                .grantPermissions(Manifest.permission.READ_CONTACTS)
        })
        app.click("Контакты")
        app.click("Показать контакты")
        app.click("Продолжить")
        app.awaitText("В superchat")
        // Accepting the disclosure leaves automatic discovery switched on in state, and not just a
        // single lookup.
        assertTrue(app.viewModel.state.value.contactDiscoveryAutomaticEnabled)
        // Вера shares a direct room with Anna already; Дима is not in superchat.
        assertTrue("Открыть чат" in app.texts())
        app.click("Пригласить")
        app.click("Поделиться приглашением")
        // Sharing goes through a system chooser, so the actual share intent is the chooser's
        // EXTRA_INTENT.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://messenger.example/"))

        // A manual refresh checks the book again; a typed number is looked up alone.
        app.click("Обновить")
        // The refresh re-reads the provider. The second contact's name reappearing shows that the
        // list was rebuilt.
        app.awaitText("Дима")
        app.type("Имя или номер", "+7 999 000-00-04")
        app.click("Найти")
        app.awaitText("По номеру")
        app.click("Написать")
        // await keeps polling until its block returns non-null. The takeIf turns a selected room
        // with some other title into "not yet".
        val direct = app.await { app.viewModel.state.value.selectedRoom?.takeIf { it.title == "Глеб Орлов" } }
        assertEquals(RoomKind.Direct, direct.kind)
    }

    @Test
    fun theCallsSectionShowsCallsMadeSinceStartup() {
        val app = start()
        // Anna calls from another device; no event tells this one.
        val call = runBlocking { standInClient(MessagingAuthSession(AnnaToken, "user-anna-0001", "Анна Смирнова", true)).startCall("room-anna-vera-0002", CallMedia.Audio, null) }
        app.click("Звонки")
        app.await { app.viewModel.state.value.callOutcomes.firstOrNull { it.invitationId == call.invitationId } }
        app.await { app.texts().firstOrNull { it.startsWith("Исходящий аудиозвонок") } }
    }

    @Test
    fun callHistoryFiltersAndLoadsTheNextPageAtItsEnd() {
        // 101 calls: the first page holds 100. The stand-in lets each user start 30 a minute.
        val callers = listOf(
            MessagingAuthSession(AnnaToken, "user-anna-0001", "Анна Смирнова", true) to listOf("room-anna-vera-0002", "room-anna-boris-0003"),
            Boris to listOf("room-team-0001", "room-anna-boris-0003"),
            MessagingAuthSession("standin-token-vera-0003-3d7b1f8e6c20a954", "user-vera-0003", "Вера Козлова", true) to listOf("room-team-0001"),
            MessagingAuthSession("standin-token-gleb-0004-c6e84a1b09f7d325", "user-gleb-0004", "Глеб Орлов", true) to listOf("room-team-0001"),
        )
        runBlocking {
            callers.forEachIndexed { index, (session, rooms) ->
                val client = standInClient(session)
                // 30 + 30 + 30 + 11 = 101 calls, and no caller goes over 30. it % rooms.size
                // alternates rooms: the first caller's calls 0, 2, 4… go to its first room and 1,
                // 3, 5… go to its second.
                repeat(if (index == 3) 11 else 30) { client.startCall(rooms[it % rooms.size], CallMedia.Audio, null) }
            }
        }
        val app = start()
        // Startup loads only the first page, so 100 of the 101 calls are in state before anything
        // scrolls.
        assertEquals(100, app.viewModel.state.value.callOutcomes.size)
        app.click("Звонки")
        app.click("Исходящие")
        // The outgoing filter must hide every incoming entry while still showing outgoing ones.
        assertTrue(app.texts().none { it.startsWith("Входящий") })
        assertTrue(app.texts().any { it.startsWith("Исходящий аудиозвонок") })
        app.click("Все")
        // The lazy list is the node that has both scroll-to-index and a vertical range. No other
        // node is assumed to carry both.
        val list = app.nodes().first { SemanticsActions.ScrollToIndex in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config }
        // Scrolling to rowCount - 1 reaches the list's end, which is what should request the next
        // page.
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(list.config[SemanticsProperties.CollectionInfo].rowCount - 1)
        app.await { app.viewModel.state.value.callOutcomes.size.takeIf { it == 101 } }
        // After the 101st call loads, the null cursor shows that no further page exists.
        assertNull(app.viewModel.state.value.callOutcomesNextCursor)
    }
}
