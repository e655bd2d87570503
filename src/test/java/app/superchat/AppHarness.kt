/*
 * Drives MainActivity under Robolectric for end-to-end tests. AppHarness prepares the session
 * vault, resets statics left behind by earlier tests and sets up the activity. It then finds
 * Compose controls through the semantics trees of every window the activity owns and clicks or
 * types into them. Every wait goes through await, which turns the main looper in 20 ms steps while
 * real time passes, so app work and timers advance together. StandInAppTest gives each test its
 * own MessagingStandIn on the default port, starts harnesses once their startup has settled, and
 * closes them and the server after the test.
 */
package app.superchat

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import app.superchat.messaging.client.MessagingAuthSession
import app.superchat.stubs.AndroidKeyStoreStandIn
import app.superchat.stubs.MessagingStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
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
internal class AppHarness(
    storedToken: String?,
    userId: String = "user-anna-0001",
    displayName: String = "Анна Смирнова",
    beforeStart: () -> Unit = {},
) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // Assigned only at the end of init, so the activity is never built before the vault and the
    // static resets are done.
    private val controller: ActivityController<MainActivity>

    init {
        AndroidKeyStoreStandIn.install()
        val vault = AndroidSessionVault(app)
        // Clearing first means a harness without a stored token starts signed out even if an
        // earlier test saved a session.
        vault.clear()
        if (storedToken != null) {
            val session = MessagingAuthSession(storedToken, userId, displayName, trusted = true)
            // The expiry is in epoch seconds, seven days ahead: 7 * 24 * 3_600 = 604,800 seconds
            // added to the current time.
            vault.save(session, System.currentTimeMillis() / 1_000 + 7 * 24 * 3_600)
        }
        // Frames follow the clock, which follows real time in await: an endless animation (the
        // startup spinner) would otherwise run the clock past the startup deadlines at once.
        ShadowChoreographer.setPaused(true)
        // The view-model factory keeps the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // So does FileProvider's path cache, whose roots name the first test's data directory.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // beforeStart runs after all resets and just before the activity is built, the last point
        // at which to prepare state the app reads at startup.
        beforeStart()
        // setup takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    val activity: MainActivity get() = controller.get()
    // Each read asks a provider on the current activity, which returns the same view model for as
    // long as that activity lives.
    val viewModel: SuperchatViewModel get() = ViewModelProvider(activity)[SuperchatViewModel::class.java]

    /** Runs the main looper in step with real time until [read] gives a value, for at most 20 s. */
    fun <T : Any> await(read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            read()?.let { return it }
            // The deadline is checked only after a read, so a value that turns up on the final
            // pass is still returned; the message names the startup state the wait stalled in.
            check(System.currentTimeMillis() < deadline) { "timed out in ${viewModel.startupState.value}" }
            // Each idle advances the looper clock by 20 ms; sleeping the same time keeps that
            // clock roughly in step with the wall clock that the deadline and background threads
            // use.
            Thread.sleep(20)
        }
    }

    /**
     * Runs [block] in the view model's scope while the looper turns. Blocking the main thread on it
     * instead can deadlock with view-model work (the realtime outbox) that resumes on that thread.
     */
    fun <T> inViewModel(block: suspend SuperchatViewModel.() -> T): T {
        // async starts the block in the view model's scope without blocking the main thread, so
        // work that resumes there can still run while the looper turns.
        val result = viewModel.viewModelScope.async { viewModel.block() }
        // takeIf hands back the Deferred itself as the non-null value once it has completed, which
        // ends the wait.
        await { result.takeIf { it.isCompleted } }
        // The Deferred has already completed here, so runBlocking only unwraps its value or
        // rethrows its failure.
        return runBlocking { result.await() }
    }

    /** Runs what is due within the next 20 ms, a frame included. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Waits until startup leaves its progress states. */
    fun settledStartup(): AndroidStartupState = await {
        // Any state other than the two progress states ends the wait, Ready or otherwise.
        viewModel.startupState.value.takeUnless {
            it == AndroidStartupState.RestoringSession || it == AndroidStartupState.InitialSync
        }
    }

    /** The semantics nodes of every window: the activity's and those of its dialogs. */
    fun nodes(): List<SemanticsNode> {
        // WindowManagerGlobal is a hidden platform singleton reached by reflection; its mViews
        // list holds the root view of each added window.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        // Descends from a window root until it meets a Compose root and does not look inside that
        // root.
        fun composeRoots(view: Any?): List<ViewRootForTest> =
            if (view is ViewRootForTest) listOf(view) else (view as? ViewGroup)?.children?.flatMap(::composeRoots)?.toList().orEmpty()
        // Lazy lists compose their rows while measuring, which otherwise waits for a draw.
        // WindowManagerGlobal outlives each test's activity: only this activity's windows count.
        fun ofActivity(view: Any?) = view === activity.window.decorView ||
            generateSequence((view as? View)?.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
        return windows.filter(::ofActivity).flatMap(::composeRoots).flatMap { root ->
            root.measureAndLayoutForTest()
            // Unmerged nodes keep each text and description on its own node, which ownTexts and
            // allTexts rely on.
            root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
        }
    }

    // A node's texts come first and then its content descriptions, so an icon button is matched by
    // its description.
    private fun SemanticsNode.ownTexts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The last node that carries [action] and shows [text] itself or below; waits for it to show. */
    fun <T : Function<Boolean>> node(text: String, action: SemanticsPropertyKey<AccessibilityAction<T>>): SemanticsNode =
        runCatching { await { nodes().lastOrNull { node -> action in node.config && text in node.allTexts() } } }
            .getOrElse { throw AssertionError("no control \"$text\": ${texts()}") }

    // Collects texts from the node and all of its descendants, so a button whose label sits in a
    // child still matches.
    private fun SemanticsNode.allTexts(): List<String> = ownTexts() + children.flatMap { it.allTexts() }

    /** Clicks the control that shows [text], then runs what the click started. */
    fun click(text: String) {
        // OnClick takes no arguments; the click's effects run in the idle that follows.
        node(text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        // SetText replaces the field's whole content with value rather than appending to it.
        node(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Waits until [text] shows (or, with [shown] false, is gone). */
    fun awaitText(text: String, shown: Boolean = true) {
        // takeIf yields a non-null Boolean only when presence equals shown: with shown false, the
        // wait ends as soon as the text is absent.
        runCatching { await { (text in texts()).takeIf { it == shown } } }
            .onFailure { throw AssertionError("\"$text\" ${if (shown) "not shown" else "still shown"}: ${texts()}") }
    }

    // Only each node's own texts are listed, so a label inside a button appears once rather than
    // again for the button.
    fun texts(): List<String> = nodes().flatMap { it.ownTexts() }

    fun screenshot(file: File): File {
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; createBitmap throws if the width or
        // height is zero, as it is before layout.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Delivers [intent] to the running MainActivity, as a single-top launch does. */
    fun deliver(intent: Intent) {
        controller.newIntent(intent)
    }

    fun close() {
        // The lifecycle is run down in order; the idle afterwards runs what destroying posted.
        controller.pause().stop().destroy()
        idle()
    }
}

/** A test against the messaging stand-in on 8787 that starts the app as one or more of its users. */
abstract class StandInAppTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts its own server on the
     * default port and stops it in stopApps.
     */
    protected val standIn = MessagingStandIn.start(port = MessagingStandIn.DefaultPort)
    private val apps = mutableListOf<AppHarness>()

    internal fun start(
        token: String = AnnaToken,
        userId: String = "user-anna-0001",
        displayName: String = "Анна Смирнова",
        beforeStart: () -> Unit = {},
    ): AppHarness = AppHarness(token, userId, displayName, beforeStart).also(apps::add).also {
        // start returns only after startup has settled and one more idle has run, so each test
        // begins on a settled screen.
        it.settledStartup()
        it.idle()
    }

    companion object {
        /** The app's crash handler ends the JVM when no handler stood before it; this one reports instead. */
        @BeforeClass
        @JvmStatic
        fun reportBackgroundCrashes() = Thread.setDefaultUncaughtExceptionHandler { thread, failure ->
            System.err.println("uncaught in ${thread.name}: ${failure.stackTraceToString()}")
        }
    }

    @After
    fun stopApps() {
        // Each close is wrapped so that one failing harness keeps neither the others nor the
        // server from stopping.
        apps.forEach { runCatching { it.close() } }
        standIn.stop()
    }
}
