package app.superchat

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.superchat.messaging.client.MessagingAuthSession
import app.superchat.messaging.client.MessagingRestClient
import app.superchat.messaging.client.RealtimeMessagingClient
import app.superchat.messaging.domain.DeliveryState
import app.superchat.messaging.domain.DisappearingMessageLifetime
import app.superchat.messaging.domain.MemberRole
import app.superchat.messaging.domain.PersonalReminderStatus
import app.superchat.messaging.domain.PollStatus
import app.superchat.messaging.domain.ScheduledMessageStatus
import app.superchat.messaging.domain.SendMessageRequest
import org.robolectric.Shadows.shadowOf
import app.superchat.messaging.domain.MentionDto
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RealtimeCommand
import app.superchat.stubs.MessagingStandIn
import app.superchat.stubs.StandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The conversation jobs through MainActivity, the chat screen and the view model, against the
 * messaging stand-in on 8787 with Anna signed in; Vera and Boris act through the app's own clients.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class ChatScreenTest {
    /**
     * Reassigned whenever a test restarts the server, so helpers and stop() reach the current
     * handle.
     */
    private lateinit var standIn: MessagingStandIn.Handle
    private lateinit var app: AppHarness
    /**
     * Shared by the other users' clients: WebSockets carries the realtime socket and JSON content
     * negotiation carries the REST bodies; stop() closes it.
     */
    private val http = HttpClient(OkHttp) {
        install(WebSockets)
        install(ContentNegotiation) { json() }
    }
    /**
     * Runs Vera's realtime socket; the SupervisorJob keeps one failing child from cancelling the
     * others, and stop() cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val vera = MessagingAuthSession("standin-token-vera-0003-3d7b1f8e6c20a954", "user-vera-0003", "Вера Козлова", trusted = true)
    /**
     * Lazy because standIn is only assigned in start(), so the base URL is read on first use
     * rather than at construction.
     */
    private val veraRest by lazy { MessagingRestClient(http, standIn.baseUrl) { vera } }

    @Before
    fun start() {
        // Every test gets a new server and a new app, so no state carries over between tests.
        standIn = MessagingStandIn.start(port = MessagingStandIn.DefaultPort)
        app = AppHarness(AnnaToken)
        // Startup must settle as Ready before any UI step is taken.
        assertEquals(AndroidStartupState.Ready, app.settledStartup())
        // takeIf { it } yields null while disconnected, so the wait ends only once the realtime
        // link is up; tests that count on pushed events rely on this.
        app.await { app.viewModel.state.value.realtimeConnected.takeIf { it } }
    }

    @After
    fun stop() {
        app.close()
        scope.cancel()
        http.close()
        // Stops whatever handle standIn holds at that moment, which is why a test that stops the
        // server starts a new one before finishing.
        standIn.stop()
    }

    /**
     * Read afresh on each access, so conditions inside waits see the latest state.
     */
    private val state get() = app.viewModel.state.value

    private companion object {
        const val Team = "room-team-0001"
        const val VeraRoom = "room-anna-vera-0002"
        const val BorisText = "Буду. Повестка: https://example.org/agenda"
    }

    /**
     * Empty when the room has no loaded messages yet.
     */
    private fun messages(roomId: String): List<MessageDto> = state.messages[roomId].orEmpty()

    /** The semantics of every window: the activity, its dialogs, sheets and menus. */
    private fun nodes(): List<SemanticsNode> {
        // WindowManagerGlobal keeps every attached root view in mViews, including dialog, sheet
        // and popup windows that sit outside the activity's own view tree.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        // Walks each view tree depth first and collects every Compose owner, since one window may
        // host several.
        fun owners(view: View): List<ViewRootForTest> = listOfNotNull(view as? ViewRootForTest) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { owners(group.getChildAt(it)) } } ?: emptyList())
        return views.filterIsInstance<View>().flatMap(::owners).flatMap { owner ->
            owner.measureAndLayoutForTest()
            // Yields the unmerged tree level by level (root, then children, then grandchildren)
            // and stops at the first empty level, so deeper nodes come later and lastOrNull in
            // click and type prefers them.
            generateSequence(listOf(owner.semanticsOwner.unmergedRootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }
    }

    /**
     * Includes editable text, so a draft sitting in a text field counts as shown.
     */
    private fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /** Clicks the innermost clickable node that shows [text] or is described by it, inside the deepest node showing [within]. */
    private fun click(text: String, long: Boolean = false, within: String? = null) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        fun subtree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::subtree)
        // Without within, each node is its own scope and must itself hold the action and show the
        // text; with within, every node showing within is searched through its preorder subtree.
        // The last match of the last scope wins, which favours the deepest node.
        val node = app.await {
            nodes().filter { within == null || shows(it, within) }
                .mapNotNull { scope -> (if (within == null) listOf(scope) else subtree(scope)).lastOrNull { action in it.config && shows(it, text) } }
                .lastOrNull()
        }
        // Invokes the semantics action directly instead of injecting a touch.
        node.config[action].action!!.invoke()
        // Lets the UI and the view model settle before the next step.
        app.idle()
    }

    /**
     * A node matches on its own text, on its content description or on any descendant, so a
     * clickable container whose label sits in a child still matches.
     */
    private fun shows(node: SemanticsNode, text: String): Boolean =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text } ||
            node.children.any { shows(it, text) }

    /** Types into the text field labelled [field], or the last one (the composer). */
    private fun type(text: String, field: String? = null) {
        // With no label, the last SetText node in breadth order is taken; with a label, only
        // fields that show it qualify.
        val field = app.await { nodes().lastOrNull { SemanticsActions.SetText in it.config && (field == null || shows(it, field)) } }
        // SetText replaces the field's whole content, so each call leaves exactly text in the
        // field.
        field.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
        app.idle()
    }

    /**
     * All given texts must be on screen at the same time; the wait repeats until they are.
     */
    private fun seen(vararg texts: String) = app.await { texts().takeIf { shown -> texts.all { it in shown } } }

    private fun openRoom(title: String, roomId: String) {
        click(title)
        // Waits until the room holds at least one message whose id has the msg- prefix; locally
        // injected messages use other ids, such as local-retry-0001.
        app.await { messages(roomId).takeIf { it.any { message -> message.id.startsWith("msg-") } } }
    }

    /**
     * Any title other than the team room's maps to VeraRoom.
     */
    private fun openRoom(title: String) = openRoom(title, if (title == "Команда") Team else VeraRoom)

    private fun standInState(): StandIn = standIn.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(standIn) as StandIn

    /**
     * Shows the server's view through Vera's REST client, independent of the app's cache and view
     * model.
     */
    private fun serverMessages(roomId: String): List<MessageDto> = runBlocking { veraRest.messages(roomId).messages }

    /**
     * Types into the composer, then taps the button labelled Отправить.
     */
    private fun send(text: String) {
        type(text)
        click("Отправить")
    }

    @Test
    fun openRoomShowsHeaderTimelineRealtimeReceiptsTypingAndTheCacheFirst() = runBlocking {
        openRoom("Команда", "room-team-0001")
        seen("Команда", "участников: 4", "Сегодня", "Всем привет! Планёрка в 10:00.", "Принято 👍")
        // A second realtime client signed in as Vera; the connection must come up within 15
        // seconds.
        val veraSocket = RealtimeMessagingClient(http, standIn.baseUrl, scope, { vera })
        veraSocket.start()
        withTimeout(15_000) { veraSocket.connected.first { it } }
        // A typing command from Vera has to surface in Anna's room as a typing line naming her.
        veraSocket.send(RealtimeCommand(type = "typing", roomId = "room-team-0001", typing = true))
        seen("Вера Козлова печатает…")
        // A message sent over Vera's socket has to reach Anna's timeline without any action on
        // Anna's side.
        veraSocket.send(RealtimeCommand(type = "message", roomId = "room-team-0001", clientMessageId = "client-vera-0001", text = "Уже иду"))
        seen("Уже иду")
        // Anna's own message is read once Vera marks the newest message read.
        val annaFirst = messages("room-team-0001").first { it.authorId == "user-anna-0001" }
        veraRest.markRead("room-team-0001", messages("room-team-0001").last().id)
        app.await { messages("room-team-0001").firstOrNull { it.id == annaFirst.id && it.delivery == DeliveryState.Read } }
        // The Read state also reaches the UI as a content description on the message.
        assertTrue(nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Прочитано") })
        veraSocket.stop()
        // A new start of the app, then with the server gone the room opens from the cache.
        app.close()
        app = AppHarness(AnnaToken)
        assertEquals(AndroidStartupState.Ready, app.settledStartup())
        // The server is stopped only after startup has settled, so opening the room can be served
        // only from the cache.
        standIn.stop()
        click("Команда")
        seen("Всем привет! Планёрка в 10:00.", "Принято 👍")
        standIn = MessagingStandIn.start(port = MessagingStandIn.DefaultPort)
    }

    @Test
    fun sendTextWithMentionAndReplyKeepsDraftsPerRoomAndTheOutboxRetries() {
        openRoom("Команда")
        // A partial @ prefix brings up the mention suggestion that the next click picks.
        type("Привет, @Ве")
        click("@Вера Козлова")
        send("Привет, @Вера Козлова и всем")
        val sent = app.await { serverMessages(Team).lastOrNull()?.takeIf { it.text.startsWith("Привет") } }
        // Worked numbers: "Привет, " is 8 characters and "@Вера Козлова" is 13, so the mention is
        // recorded as Vera's id with 8 and 13.
        assertEquals(listOf(MentionDto("user-vera-0003", 8, 13)), sent.mentions)
        val boris = messages(Team).first { it.text == BorisText }
        // The long press opens the message menu, where Ответить sets Boris's message as the reply
        // target.
        click(BorisText, long = true)
        click("Ответить")
        send("Ссылку видел")
        assertEquals(boris.id, app.await { serverMessages(Team).lastOrNull()?.takeIf { it.text == "Ссылку видел" } }.replyTo?.messageId)
        // Each room keeps its own draft, in memory and in the cache.
        type("черновик команды")
        click("Назад")
        openRoom("Вера Козлова")
        type("черновик Веры")
        click("Назад")
        click("Команда")
        seen("черновик команды")
        // Read straight from messageCache, not from the screen, to show the Vera room's draft was
        // persisted.
        assertEquals("черновик Веры", app.inViewModel { messageCache.draft(VeraRoom) })
        // A message written while the server is away waits in the outbox and goes out on reconnect.
        standIn.stop()
        // Waits until the app has noticed the disconnect, so the next send goes to the outbox
        // instead of racing the shutdown.
        app.await { state.realtimeConnected.takeIf { !it } }
        send("Пока сервер недоступен")
        standIn = MessagingStandIn.start(port = MessagingStandIn.DefaultPort)
        // The queued message reaches the server after the restart with no further tap.
        app.await { serverMessages(Team).lastOrNull()?.takeIf { it.text == "Пока сервер недоступен" } }
        // Its local copy must also leave the Sending state.
        app.await { messages(Team).firstOrNull { it.text == "Пока сервер недоступен" && it.delivery != DeliveryState.Sending } }
    }

    @Test
    fun editDeleteOneAndSelectedAndRetry() {
        openRoom("Команда")
        click("Всем привет! Планёрка в 10:00.", long = true)
        click("Изменить")
        // The edit header must appear before send replaces the text.
        seen("Изменение сообщения")
        send("Всем привет! Планёрка в 11:00.")
        // A non-null editedAt marks the change as an edit on the server rather than a new message.
        app.await { serverMessages(Team).firstOrNull { it.text == "Всем привет! Планёрка в 11:00." && it.editedAt != null } }
        click("Всем привет! Планёрка в 11:00.", long = true)
        click("Удалить")
        // The edited message is the first on the server, and deletion sets its deletedAt.
        app.await { serverMessages(Team).first().takeIf { it.deletedAt != null } }
        seen("Сообщение удалено")
        send("Раз")
        send("Два")
        // Both messages need server ids before selection, so the bulk delete acts on sent
        // messages, not pending ones.
        app.await { messages(Team).filter { it.text in setOf("Раз", "Два") && it.id.startsWith("msg-") }.takeIf { it.size == 2 } }
        click("Раз", long = true)
        click("Выбрать")
        // In selection mode a plain click toggles a message instead of opening the menu.
        click("Два")
        seen("Выбрано: 2")
        click("Удалить выбранные сообщения")
        // Confirms the bulk delete in the dialog.
        click("Удалить")
        // Worked count: the edited message deleted earlier plus Раз and Два make 3.
        app.await { serverMessages(Team).filter { it.deletedAt != null }.takeIf { it.size == 3 } }
        // A send that failed goes out again from the message's retry.
        val failed = MessageDto("local-retry-0001", Team, "user-anna-0001", "Анна Смирнова", "Повтор", java.time.Instant.now().toString(), "retry-0001", delivery = DeliveryState.Failed)
        app.viewModel.dispatch(SuperchatAction.QueueMessage(failed))
        click("Повторить")
        app.await { serverMessages(Team).lastOrNull()?.takeIf { it.text == "Повтор" } }
        // The retried copy keeps its clientMessageId and must leave the Failed state.
        app.await { messages(Team).firstOrNull { it.clientMessageId == "retry-0001" && it.delivery != DeliveryState.Failed } }
    }

    @Test
    fun aDirectRoomShowsNoAuthorsAndAMessageTheServerRefusesFailsWithItsRetry() {
        openRoom("Вера Козлова")
        seen("Анна, пришлёшь отчёт?")
        // Only the header names Вера; her bubbles carry no author or avatar.
        assertEquals(listOf("Вера Козлова"), texts().filter { it == "Вера Козлова" || it == "ВК" })
        // Blocking Vera makes the next send to her fail, which the next waits check.
        app.viewModel.blockUser("user-vera-0003")
        app.await { state.blockedUsers.firstOrNull { it.userId == "user-vera-0003" } }
        send("Ты на связи?")
        app.await { messages(VeraRoom).firstOrNull { it.text == "Ты на связи?" && it.delivery == DeliveryState.Failed } }
        // After unblocking, the same message's retry goes through.
        app.viewModel.unblockUser("user-vera-0003")
        app.await { state.blockedUsers.takeIf { it.isEmpty() } }
        click("Повторить")
        app.await { serverMessages(VeraRoom).lastOrNull()?.takeIf { it.text == "Ты на связи?" } }
    }

    @Test
    fun forwardCopyAndReactFromTheQuickBarAndThePicker() {
        openRoom("Команда")
        click(BorisText, long = true)
        click("Скопировать текст")
        val clipboard = app.app.getSystemService(android.content.ClipboardManager::class.java)
        // The copied text must be the first clipboard item.
        assertEquals(BorisText, clipboard!!.primaryClip?.getItemAt(0)?.text.toString())
        click(BorisText, long = true)
        // A quick-bar reaction shows up as a count badge of 1.
        click("Реакция 👍")
        seen("👍 1")
        click(BorisText, long = true)
        // The full picker adds a second, separate reaction.
        click("Открыть все emoji")
        click("🎉")
        seen("🎉 1")
        click(BorisText, long = true)
        click("Переслать")
        click("Вера Козлова")
        // The first Переслать opens the room chooser; after Vera's room is picked, this one
        // confirms.
        click("Переслать")
        // A non-null forwardedFrom marks the server copy as forwarded.
        val forwarded = app.await { serverMessages(VeraRoom).lastOrNull()?.takeIf { it.forwardedFrom != null } }
        assertEquals(BorisText, forwarded.text)
    }

    @Test
    fun reportAMessageAndAUserAndBlockThenUnblockFromTheRoom() {
        openRoom("Команда")
        click(BorisText, long = true)
        click("Ещё")
        click("Пожаловаться")
        click("Спам")
        // Report values are pairs whose second part holds the message id; they are read inside
        // locked.
        app.await { standInState().locked { standInState().account.reports.values.firstOrNull { it.second.messageId != null } } }
        click("Действия чата")
        click("Информация о чате")
        click("Действия с участниками")
        // Restricted to Boris's row, so the Block button of another member is not hit.
        click("Заблокировать", within = "Борис Петров")
        seen("Заблокировать Борис Петров?")
        // The confirmation dialog reuses the same label.
        click("Заблокировать")
        app.await { state.blockedUsers.firstOrNull { it.userId == "user-boris-0002" } }
        click("Разблокировать")
        // Unblocking also takes two clicks on the same label before Boris leaves the list.
        click("Разблокировать")
        app.await { state.blockedUsers.takeIf { it.none { user -> user.userId == "user-boris-0002" } } }
        click("Закрыть")
        click("Назад")
        openRoom("Вера Козлова")
        click("Действия чата")
        click("Информация о чате")
        click("Пожаловаться")
        click("Оскорбления или травля")
        // The second report targets Vera's user id rather than a message.
        app.await { standInState().locked { standInState().account.reports.values.firstOrNull { it.second.targetUserId == "user-vera-0003" } } }
    }

    @Test
    fun attachmentsQueueUploadRetryRemoveThumbnailOpenAndGallery() {
        openRoom("Команда")
        // Files live under cacheDir/shared-attachments and are served through the
        // app.superchat.files authority.
        val dir = java.io.File(app.app.cacheDir, "shared-attachments").apply { mkdirs() }
        // A real 40×30 RGB image encoded as PNG by ImageIO, so the app receives valid image bytes.
        val image = java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val png = java.io.File(dir, "photo.png").apply { javax.imageio.ImageIO.write(image, "png", this) }
        // Robolectric cannot close the provider's file descriptors on this JVM, so the resolver hands out the bytes.
        fun uri(file: java.io.File) = androidx.core.content.FileProvider.getUriForFile(app.app, "app.superchat.files", file).also { uri ->
            shadowOf(app.app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        }
        // The picker is the system's: its answer comes back as the activity result. The draft goes as the caption.
        type("План участка")
        click("Прикрепить файл")
        // The click must start the system document picker for a result, as the assertion on
        // ACTION_OPEN_DOCUMENT checks.
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Feeds the picker's answer back with the file's uri, as the system would.
        shadowOf(app.activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri(png)))
        seen("photo.png: Отправлен")
        // The sent message carries the draft as its text and exactly one attachment named
        // photo.png.
        val sent = app.await { serverMessages(Team).lastOrNull()?.takeIf { it.text == "План участка" }?.attachments?.singleOrNull()?.takeIf { it.fileName == "photo.png" } }
        // The composer draft is left as an empty string, not removed.
        assertEquals("", state.drafts[Team])
        // Thumbnails are keyed by the server message id.
        app.await { app.viewModel.attachmentThumbnails.value[sent.id] }
        // Hiding a finished upload empties the queue.
        click("Скрыть")
        app.await { app.viewModel.attachmentQueue.value.takeIf { it.isEmpty() } }
        // A file of a type the server refuses fails, stays retryable, and can be removed.
        app.viewModel.attachFile(uri(java.io.File(dir, "notes.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }), null)
        seen("Файл 1: Ошибка — можно повторить")
        click("Повторить")
        // The retry fails the same way and keeps the entry retryable.
        seen("Файл 1: Ошибка — можно повторить")
        click("Убрать")
        app.await { app.viewModel.attachmentQueue.value.takeIf { it.isEmpty() } }
        // The image opens in the preview activity through the FileProvider.
        click("photo.png")
        // Drains started activities until one has an explicit component, skipping intents without
        // one.
        fun started() = app.await { generateSequence { shadowOf(app.app).nextStartedActivity }.firstOrNull { it.component != null } }
        val preview = started()
        assertEquals(AttachmentPreviewActivity::class.java.name, preview.component?.className)
        // The preview receives a FileProvider uri, not a raw file path.
        assertEquals("app.superchat.files", preview.data?.authority)
        click("Действия чата")
        click("Информация о чате")
        click("Медиа")
        click("photo.png")
        // With a single image, the gallery shows position 1 of 1.
        seen("1 из 1")
        click("Открыть оригинал")
        // The original opens with the PNG's MIME type.
        assertEquals("image/png", started().type)
    }

    @Test
    fun voiceNoteStartsAndStopsAndInterruptedRecordingsAreRecoveredOrDeleted() {
        val store = VoiceDraftStore(java.io.File(app.app.filesDir, "voice-drafts"))
        // Two recordings are written through recordingTarget before the room opens, and the banner
        // then counts 2.
        repeat(2) { store.recordingTarget("user-anna-0001", Team).writeBytes(ByteArray(64) { 1 }) }
        openRoom("Команда")
        seen("Незавершённых голосовых записей: 2")
        // With the server away the recovery fails and the recording stays, to be recovered again.
        standIn.stop()
        click("Восстановить")
        // The failed recovery surfaces as an errorMessage.
        app.await { state.errorMessage }
        assertEquals(2, app.viewModel.interruptedVoiceRecordings.value.size)
        standIn = MessagingStandIn.start(port = MessagingStandIn.DefaultPort)
        click("Восстановить")
        // A recovered recording reaches the server as a single audio/mp4 attachment.
        app.await { serverMessages(Team).lastOrNull()?.attachments?.singleOrNull()?.takeIf { it.contentType == "audio/mp4" } }
        // After one recovery a single interrupted recording remains.
        seen("Найдена незавершённая голосовая запись")
        click("Удалить")
        // Two clicks on Удалить delete the remaining recording before the list empties.
        click("Удалить")
        app.await { app.viewModel.interruptedVoiceRecordings.value.takeIf { it.isEmpty() } }
        // A note recorded with the microphone goes out as audio and shows in the timeline.
        val recovered = serverMessages(Team).last().id
        // Granting the permission lets recording start without a prompt.
        shadowOf(app.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        click("Записать голосовое сообщение")
        seen("Идёт запись")
        click("Отправить голосовое сообщение")
        // Waits for a newer last message, then takes its only attachment.
        val note = app.await { serverMessages(Team).last().takeIf { it.id != recovered } }.attachments.single()
        assertTrue(note.contentType == "audio/mp4" && note.sizeBytes > 0)
        app.await { messages(Team).lastOrNull()?.takeIf { it.attachments.singleOrNull()?.id == note.id } }
        // A cancelled note sends nothing and leaves the recorder free for the next one.
        click("Записать голосовое сообщение")
        click("Отменить голосовое сообщение")
        click("Записать голосовое сообщение")
        seen("Идёт запись")
        // The last server attachment is still the earlier note, so the cancel sent nothing.
        assertEquals(note.id, serverMessages(Team).last().attachments.single().id)
    }

    @Test
    fun pollsAreCreatedVotedClosedAndRetried() {
        openRoom("Команда")
        // Options are typed into fields labelled Вариант 1, Вариант 2 and so on, in the order
        // given.
        fun createPoll(question: String, vararg options: String) {
            click("Действия чата")
            click("Создать опрос")
            type(question, "Вопрос")
            options.forEachIndexed { index, option -> type(option, "Вариант ${index + 1}") }
            click("Создать")
        }
        // Reads the poll from the app's messages, not from the server.
        fun poll(question: String) = app.await { messages(Team).firstNotNullOfOrNull { it.poll?.takeIf { poll -> poll.question == question } } }
        createPoll("Обедаем?", "Пиццу", "Суши")
        click("Суши")
        // selectedByMe confirms the vote was recorded for Anna.
        app.await { poll("Обедаем?").options.firstOrNull { it.text == "Суши" && it.selectedByMe } }
        click("Завершить опрос")
        seen("Опрос завершён")
        // Closed behind the screen's back, the poll refuses the vote; retry reloads it.
        createPoll("Кофе?", "Да", "Нет")
        val open = poll("Кофе?")
        // Realtime is stopped first so the close event never reaches the app; the screen still
        // shows the poll as open.
        app.inViewModel {
            realtime.stop()
            rest.closePoll(Team, open.pollId)
        }
        click("Да")
        // The refused vote shows a retry.
        seen("Повторить")
        click("Повторить")
        // The retry reloads the poll, which then reads as Closed.
        app.await { poll("Кофе?").takeIf { it.status == PollStatus.Closed } }
    }

    @Test
    fun personalRemindersAreCreatedUpdatedCancelledAndListed() {
        openRoom("Команда")
        val boris = messages(Team).first { it.text == BorisText }
        // The reminder for Boris's message in the app's personal-messaging state; null until one
        // exists.
        fun reminder() = app.viewModel.personalMessaging.value.reminders.firstOrNull { it.messageId == boris.id }
        click(BorisText, long = true)
        click("Ещё")
        click("Напомнить")
        click("Через 15 минут")
        val created = app.await { reminder() }
        // The label uses the same formatter as the app, so the times match exactly.
        seen("Напоминание: ${formatScheduledEpochSeconds(created.remindAtEpochSeconds)}")
        click("Действия чата")
        click("Личные напоминания")
        click("Изменить")
        click("Через час")
        // Moving the time from 15 minutes to an hour should add about 2700 seconds, well above the
        // 2000-second threshold.
        app.await { reminder()?.takeIf { it.remindAtEpochSeconds > created.remindAtEpochSeconds + 2_000 } }
        click("Удалить")
        // A deleted reminder stays in the list with the Cancelled status.
        app.await { reminder()?.takeIf { it.status == PersonalReminderStatus.Cancelled } }
        seen("Отменено")
    }

    @Test
    fun scheduledMessagesAndThreadSubscriptions() {
        openRoom("Команда")
        type("Напоминаю про планёрку")
        click("Действия чата")
        click("Отправить позже")
        click("Запланировать")
        // The draft typed before scheduling becomes the scheduled message's text.
        app.await { app.viewModel.scheduledMessaging.value.scheduled.firstOrNull { it.message.text == "Напоминаю про планёрку" } }
        click("Действия чата")
        click("Отложенные сообщения")
        seen("Напоминаю про планёрку")
        click("Удалить")
        // A cancelled scheduled message stays listed with the Cancelled status.
        app.await { app.viewModel.scheduledMessaging.value.scheduled.firstOrNull { it.status == ScheduledMessageStatus.Cancelled } }
        val boris = messages(Team).first { it.text == BorisText }
        // Vera's reply to Boris's message gives it a thread that can be followed.
        runBlocking { veraRest.send(Team, SendMessageRequest("client-vera-reply", "Спасибо", replyToMessageId = boris.id)) }
        click("Следить за веткой")
        // Subscriptions are keyed by the id of the thread's root message.
        app.await { app.viewModel.scheduledMessaging.value.subscriptions[boris.id]?.takeIf { it.subscribed } }
        // The control's label flips once the subscription is on.
        seen("Не следить за веткой")
    }

    @Test
    fun roomInfoTabsRenameRoleRemovalAndLeave() {
        openRoom("Команда")
        click("Действия чата")
        click("Информация о чате")
        // All four members appear in the room info.
        seen("Анна Смирнова", "Борис Петров", "Вера Козлова", "Глеб Орлов")
        click("Ссылки")
        seen("https://example.org/agenda")
        click("Файлы")
        seen("В этом чате пока нет документов или аудиофайлов.")
        click("Люди")
        click("Переименовать")
        type("Команда проекта", "Название группы")
        click("Сохранить название")
        // The rename must reach the selected room's title.
        app.await { state.selectedRoom?.takeIf { it.title == "Команда проекта" } }
        click("Действия с участниками")
        click("Сделать владельцем", within = "Борис Петров")
        // Boris's role in the room's member list becomes Owner.
        app.await { state.roomMembers[Team]?.firstOrNull { it.userId == "user-boris-0002" && it.role == MemberRole.Owner } }
        click("Удалить из группы", within = "Вера Козлова")
        app.await { state.roomMembers[Team]?.takeIf { members -> members.none { it.userId == "user-vera-0003" } } }
        click("Выйти из группы")
        // Leaving clears the selection and drops the room from the list.
        app.await { state.takeIf { it.selectedRoomId == null && it.rooms.none { room -> room.id == Team } } }
    }

    @Test
    fun muteAndDisappearingMessagesPolicy() {
        openRoom("Команда")
        click("Действия чата")
        click("Информация о чате")
        // The first toggleable node in breadth order is taken as the mute switch.
        val mute = app.await { nodes().firstOrNull { SemanticsProperties.ToggleableState in it.config } }
        mute.config[SemanticsActions.OnClick].action!!.invoke()
        // Anna's own membership must then be marked muted.
        app.await { state.roomMembers[Team]?.firstOrNull { it.userId == "user-anna-0001" && it.muted } }
        click("1 день")
        app.await { app.viewModel.disappearingPolicy.value?.takeIf { it.lifetime == DisappearingMessageLifetime.OneDay } }
        // The server, read through Vera's client, agrees on the one-day lifetime.
        assertEquals(DisappearingMessageLifetime.OneDay, runBlocking { veraRest.disappearingMessagePolicy(Team) }.lifetime)
    }
}
