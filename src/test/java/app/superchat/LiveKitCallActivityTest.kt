package app.superchat

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.superchat.messaging.domain.CallJoinTicketDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveKitCallActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** LiveKit's WebRTC library does not load here: the call ends through its connection failure. */
    @Test
    fun aCallWhoseMediaCannotStartEndsThroughTheFailurePath() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val updates = mutableListOf<AndroidCallLifecycleUpdate>()
        var ended = 0
        val ticket = CallJoinTicketDto("livekit", "room-1", "superchat-" + "a".repeat(16), "ws://127.0.0.1:7880", "token", Long.MAX_VALUE)
        val request = AndroidLiveKitCallRequest("invitation-1", ticket, video = false, cameraInitiallyEnabled = false,
            participantName = "Анна", outgoing = true, onEnded = { ended++ }, onPhaseChanged = { updates += it })
        var handle: String? = null
        assertEquals(AndroidLiveKitOpenResult.Opened, AndroidLiveKitCallRegistry.open(request) { handle = it })

        val intent = Intent(app, LiveKitCallActivity::class.java).putExtra("app.superchat.livekit.REQUEST_HANDLE", handle)
        val controller = Robolectric.buildActivity(LiveKitCallActivity::class.java, intent).setup()
        assertEquals(LiveKitCallForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(
            listOf(
                AndroidCallLifecycleUpdate(AndroidCallPhase.Connecting),
                AndroidCallLifecycleUpdate(AndroidCallPhase.Failed, AndroidCallEndReason.RtcConnectionFailed),
            ),
            updates,
        )
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        assertEquals(1, ended)
        assertNull(AndroidLiveKitCallRegistry.request(handle))
        assertEquals(LiveKitCallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
