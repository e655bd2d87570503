/*
 * Runs the start command as a single JUnit method. It starts the server, runs the app once signed
 * out and once with the seeded token, and stops the server in a finally. Each run waits for
 * startup to settle and, when the state is Ready, for the realtime connection. It then saves a
 * screenshot and prints the state, the signed-in name, the room titles and the app's warnings. A
 * Ready run goes on through the home sections by clicks before its harness is closed.
 */
package app.superchat

import android.util.Log
import app.superchat.stubs.MessagingStandIn
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The start command (README, "Start the app"): the messaging stand-in on 127.0.0.1:8787, then
 * MainActivity under Robolectric, once without a stored session and once with Anna's. Each screen
 * it reaches is written to target/screenshots/ and named on the console. Not a test (no *Test
 * name), so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AppStart {
    companion object {
        @BeforeClass
        @JvmStatic
        fun reportBackgroundCrashes() = StandInAppTest.reportBackgroundCrashes()
    }

    @Test
    fun start() {
        val standIn = MessagingStandIn.start(port = MessagingStandIn.DefaultPort)
        try {
            // The signed-out run goes first; each harness clears the vault at construction, so no
            // session carries over between runs.
            run(null, "sign-in")
            run(AnnaToken, "home")
        } finally {
            standIn.stop()
        }
    }

    private fun run(storedToken: String?, name: String) {
        val harness = AppHarness(storedToken)
        val startup = harness.settledStartup()
        // For a signed-in start, the screenshot waits until the realtime connection is open.
        if (startup == AndroidStartupState.Ready) harness.await { harness.viewModel.state.value.realtimeConnected.takeIf { it } }
        harness.idle()
        val file = harness.screenshot(File("target/screenshots/$name.png"))
        val state = harness.viewModel.state.value
        val rooms = state.rooms.joinToString { it.title }
        println("screen $name: $startup${state.signedInName?.let { ", signed in as $it" }.orEmpty()}" +
            (if (rooms.isEmpty()) "" else ", rooms: $rooms") + " -> $file")
        // Only warnings and above from tags starting with Superchat are echoed; the log is then
        // cleared so that the next run prints only its own.
        ShadowLog.getLogs().filter { it.type >= Log.WARN && it.tag.startsWith("Superchat") }.forEach { println("  ${it.tag}: ${it.msg}") }
        ShadowLog.clear()
        if (startup == AndroidStartupState.Ready) homeSections(harness)
        harness.close()
    }

    /** Each home section, each screen the settings open and a room, reached by clicks as a user would. */
    private fun homeSections(app: AppHarness) {
        // Clicks run in order, each followed by the harness's idle; waitFor makes the screenshot
        // wait for a text that shows up later than the screen itself.
        fun section(name: String, vararg clicks: String, waitFor: String? = null) {
            clicks.forEach(app::click)
            waitFor?.let { app.awaitText(it) }
            val file = app.screenshot(File("target/screenshots/$name.png"))
            println("screen $name: ${clicks.joinToString(" > ")} -> $file")
        }
        section("new-conversation", "Новый разговор", waitFor = "Глеб Орлов")
        // Each section starts on the screen the previous one left open, which is why most begin by
        // pressing back.
        section("contacts", "Назад", "Контакты")
        section("calls", "Звонки")
        section("settings", "Настройки")
        section("appearance", "Оформление и защита")
        section("privacy", "Назад", "Приватность", waitFor = "Пользователи, которых вы заблокировали, появятся здесь.")
        section("devices", "Назад", "Устройства")
        section("phone-recovery", "Назад", "Восстановление номера", waitFor = "Глеб Орлов")
        section("chat", "Назад", "Чаты", "Команда", waitFor = "Всем привет! Планёрка в 10:00.")
    }
}
