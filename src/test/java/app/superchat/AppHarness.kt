package app.superchat

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.superchat.messaging.client.MessagingAuthSession
import app.superchat.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Seeded in stubs/standin-users.json. */
internal const val AnnaToken = "standin-token-anna-0001-5f3c9a7e2b8d4610"

/**
 * Starts MainActivity under Robolectric the way the app starts on a device, after an optional
 * stored session as a completed sign-in leaves it (no authorization state).
 */
internal class AppHarness(storedToken: String?) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    private val controller: ActivityController<MainActivity>

    init {
        AndroidKeyStoreStandIn.install()
        val vault = AndroidSessionVault(app)
        vault.clear()
        if (storedToken != null) {
            val session = MessagingAuthSession(storedToken, "user-anna-0001", "Анна Смирнова", trusted = true)
            vault.save(session, System.currentTimeMillis() / 1_000 + 7 * 24 * 3_600)
        }
        // Frames follow the clock, which follows real time in await: an endless animation (the
        // startup spinner) would otherwise run the clock past the startup deadlines at once.
        ShadowChoreographer.setPaused(true)
        // The view-model factory keeps the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // So does FileProvider's path cache, whose roots name the first test's data directory.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    val activity: MainActivity get() = controller.get()
    val viewModel: SuperchatViewModel get() = ViewModelProvider(activity)[SuperchatViewModel::class.java]

    /** Runs the main looper in step with real time until [read] gives a value, for at most 20 s. */
    fun <T : Any> await(read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            read()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out in ${viewModel.startupState.value}" }
            Thread.sleep(20)
        }
    }

    /** Runs what is due within the next 20 ms, a frame included. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Waits until startup leaves its progress states. */
    fun settledStartup(): AndroidStartupState = await {
        viewModel.startupState.value.takeUnless {
            it == AndroidStartupState.RestoringSession || it == AndroidStartupState.InitialSync
        }
    }

    fun nodes(): List<SemanticsNode> {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val root = ((content.getChildAt(0) as ComposeView).getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode
        return generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
    }

    fun texts(): List<String> = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun screenshot(file: File): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Delivers [intent] to the running MainActivity, as a single-top launch does. */
    fun deliver(intent: Intent) {
        controller.newIntent(intent)
    }

    fun close() {
        controller.pause().stop().destroy()
        idle()
    }
}
