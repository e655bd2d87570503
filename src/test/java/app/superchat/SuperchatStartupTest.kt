/*
 * Drives the app from launch against MessagingStandIn or a minimal embedded Ktor server, and
 * checks the startup state that is reached and the texts on screen. withStandIn starts the server
 * and always stops it around the test body, which keeps the fixed port free for the next test.
 * Each test waits for startup to settle through AppHarness, idles the UI, reads the semantics
 * texts and then closes the harness.
 */
package app.superchat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.superchat.stubs.MessagingStandIn
import io.ktor.http.ContentType
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity and the view model from the start, against the messaging stand-in on 8787. */
@RunWith(RobolectricTestRunner::class)
class SuperchatStartupTest {
    private fun <T> withStandIn(block: () -> T): T {
        val standIn = MessagingStandIn.start(port = MessagingStandIn.DefaultPort)
        // The finally block runs even when an assertion fails, so a failed test does not leave the
        // port bound.
        try {
            return block()
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun storedSessionIsVerifiedAndReachesTheHomeWithTheStandInsRooms() = withStandIn {
        // AnnaToken is given as the stored session, and the server resolves it to user-anna-0001
        // with tenant admin rights.
        val app = AppHarness(AnnaToken)
        assertEquals(AndroidStartupState.Ready, app.settledStartup())
        val state = app.viewModel.state.value
        assertEquals("user-anna-0001", state.signedInUserId)
        assertTrue(state.tenantAdmin)
        assertEquals(setOf("room-team-0001", "room-anna-vera-0002", "room-anna-boris-0003"), state.rooms.map { it.id }.toSet())
        // takeIf gives null until realtimeConnected turns true, and only then do the room texts
        // get checked.
        app.await { app.viewModel.state.value.realtimeConnected.takeIf { it } }
        app.idle()
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Борис Петров", "Вера Козлова", "Чаты", "Настройки")))
        app.close()
    }

    @Test
    fun sessionTheServerRejectsIsDroppedAndTheSignInOpens() = withStandIn {
        // MessagingStandIn does not recognise this token, so the session check fails.
        val app = AppHarness("standin-token-unknown-0000-000000000000")
        assertEquals(AndroidStartupState.OpeningSignIn, app.settledStartup())
        // The rejected session is removed from the vault, so it is not simply ignored.
        assertNull(AndroidSessionVault(app.app).load())
        app.idle()
        assertTrue(app.texts().containsAll(listOf("Войти", "Сессия истекла. Войдите снова")))
        app.close()
    }

    @Test
    fun updateRequiredPolicyShowsTheUpdateScreen() {
        // The session reply demands Android client version 99.0.0, and the same version string is
        // expected inside UpdateRequired.
        val session = """{"tenantId":"tenant-standin","userId":"user-anna-0001","displayName":"Анна Смирнова",""" +
            """"startup":{"minimumClientVersions":{"android":"99.0.0"}}}"""
        // Only the session route is served, on the same port as MessagingStandIn, which is enough
        // for startup to reach the version check.
        val server = embeddedServer(CIO, port = MessagingStandIn.DefaultPort, host = "127.0.0.1") {
            routing { get("/api/v1/session") { call.respondText(session, ContentType.Application.Json) } }
        }.start()
        try {
            val app = AppHarness(AnnaToken)
            assertEquals(AndroidStartupState.UpdateRequired("99.0.0"), app.settledStartup())
            app.idle()
            assertTrue("Нужно обновить приложение" in app.texts())
            app.close()
        } finally {
            // Stops with no grace period and a one-second timeout so the port is released quickly.
            server.stop(0, 1_000)
        }
    }

    @Test
    fun nameOnlySignInRefusesABlankName() {
        // With no stored session, startup goes straight to sign-in.
        val app = AppHarness(null)
        assertEquals(AndroidStartupState.OpeningSignIn, app.settledStartup())
        app.idle()
        // The label may sit on a child of the clickable node, so the search checks the node's own
        // text and its children's text for the name-only sign-in label.
        val button = app.nodes().first { node ->
            SemanticsActions.OnClick in node.config &&
                (listOf(node) + node.children).any { part ->
                    part.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Войти по имени" }
                }
        }
        // Invokes the click action directly while the name field is still empty.
        button.config[SemanticsActions.OnClick].action!!.invoke()
        app.idle()
        assertTrue("Введите имя от 1 до 80 символов" in app.texts())
        // The validation message appears and startup stays on sign-in.
        assertEquals(AndroidStartupState.OpeningSignIn, app.viewModel.startupState.value)
        app.close()
    }
}
