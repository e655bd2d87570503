package app.superchat

import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.superchat.messaging.domain.AttachmentKind
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The attachment viewer and the OIDC sign-in activity, started by their callers. */
@RunWith(RobolectricTestRunner::class)
class ActivitiesFromCallersTest {
    private val standIn = standInOnDefaultPort()

    @After
    fun stop() = standIn.stop()

    @Test
    fun anOpenedImageAttachmentShowsInThePreviewUntilSignOutRevokesIt() {
        val app = AppHarness(AnnaToken)
        assertEquals(AndroidStartupState.Ready, app.settledStartup())
        app.await { app.viewModel.state.value.realtimeConnected.takeIf { it } }
        val room = app.viewModel.state.value.rooms.first { it.id == "room-anna-boris-0003" }
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        runBlocking { app.viewModel.uploadSelectedAttachment(room, SelectedAttachment("dot.png", "image/png", AttachmentKind.Image, png), "") }
        val attachment = app.await {
            app.viewModel.state.value.messages[room.id].orEmpty().flatMap { it.attachments }.firstOrNull { it.fileName == "dot.png" && it.url.isNotEmpty() }
        }
        app.viewModel.openAttachment(attachment)
        val intent = app.await { shadowOf(app.app).nextStartedActivity?.takeIf { it.component?.className == AttachmentPreviewActivity::class.java.name } }
        val preview = Robolectric.buildActivity(AttachmentPreviewActivity::class.java, intent).setup()
        val shown = app.await {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val content = preview.get().findViewById<ViewGroup>(android.R.id.content)!!
            val root = ((content.getChildAt(0) as ComposeView).getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
                .firstOrNull { it == "Предпросмотр вложения" }
        }
        assertEquals("Предпросмотр вложения", shown)
        app.viewModel.signOut()
        app.await { preview.get().isFinishing.takeIf { it } }
        app.close()
    }
}
