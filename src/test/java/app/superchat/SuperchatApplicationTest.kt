/*
 * Verifies that the application installs PrivacySafeUncaughtExceptionHandler at start, does not
 * wrap it again on a second onCreate, and forwards a scrubbed crash to the handler that was in
 * place before. The forwarded throwable carries only a category message, drops file names, and
 * keeps only app and kotlinx.coroutines frames with their line numbers.
 */
package app.superchat

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuperchatApplicationTest {
    /**
     * Captures the process-wide default handler so restore can put it back and later tests do not
     * inherit the wrapper.
     */
    private val original = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restore() = Thread.setDefaultUncaughtExceptionHandler(original)

    @Test
    fun crashReachesThePreviousHandlerWithoutItsMessageOrForeignFrames() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertTrue(app is SuperchatApplication)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is PrivacySafeUncaughtExceptionHandler)

        val received = mutableListOf<Throwable>()
        // Putting a recorder in place before the next onCreate makes the recorder the previous
        // handler that the new wrapper forwards to.
        Thread.setDefaultUncaughtExceptionHandler { _, failure -> received += failure }
        app.onCreate()
        val installed = Thread.getDefaultUncaughtExceptionHandler()
        app.onCreate()
        assertSame("a second start does not wrap the handler again", installed, Thread.getDefaultUncaughtExceptionHandler())

        // The message holds text shaped like a credential so the test can check that it never
        // reaches the forwarded throwable.
        val crash = IOException("token=secret").apply {
            stackTrace = arrayOf(
                StackTraceElement("app.superchat.ChatScreen", "send", "ChatScreen.kt", 12),
                StackTraceElement("com.example.Vendor", "leak", "Vendor.kt", 3),
                StackTraceElement("kotlinx.serialization.Json", "decode", "Json.kt", 7),
                StackTraceElement("kotlinx.coroutines.Job", "resume", "Job.kt", 9),
            )
        }
        installed.uncaughtException(Thread.currentThread(), crash)

        val safe = received.single()
        // An IOException is reported under the io category.
        assertEquals("superchat_crash:io", safe.message)
        assertFalse(safe.toString().contains("secret"))
        // The foreign frame and the kotlinx.serialization frame are both dropped, while the
        // coroutines frame is kept.
        assertEquals(listOf("app.superchat.ChatScreen", "kotlinx.coroutines.Job"), safe.stackTrace.map { it.className })
        assertTrue(safe.stackTrace.all { it.fileName == null })
        assertEquals(12, safe.stackTrace.first().lineNumber)
    }
}
