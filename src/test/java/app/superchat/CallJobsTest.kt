package app.superchat

import android.Manifest
import android.content.Intent
import app.superchat.messaging.client.MessagingAuthSession
import app.superchat.messaging.client.MessagingRestClient
import app.superchat.messaging.domain.CallAction
import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.CallOutcomeEndReason
import app.superchat.messaging.domain.CallOutcomeState
import app.superchat.stubs.MessagingStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Calls from the start against the messaging stand-in; LiveKit stops where its WebRTC library would load. */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    private val standIn = MessagingStandIn.start(port = MessagingStandIn.DefaultPort)
    private val app = AppHarness(AnnaToken)
    private val boris = MessagingRestClient(HttpClient(OkHttp) { install(ContentNegotiation) { json() } }, standIn.baseUrl, {
        MessagingAuthSession("standin-token-boris-0002-a91e0c47d2f35b86", "user-boris-0002", "Борис Петров", trusted = true)
    })

    @After
    fun stop() {
        app.close()
        standIn.stop()
    }

    private fun ready() {
        assertEquals(AndroidStartupState.Ready, app.settledStartup())
        app.await { app.viewModel.state.value.realtimeConnected.takeIf { it } }
        shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    /** Runs the call screen the registry launched until it finishes; returns the request's invitation id. */
    private fun runCallScreen(): String {
        val intent = app.await { shadowOf(app.app).nextStartedActivity?.takeIf { it.component?.className == LiveKitCallActivity::class.java.name } }
        val request = AndroidLiveKitCallRegistry.request(intent.getStringExtra("app.superchat.livekit.REQUEST_HANDLE"))!!
        val screen = Robolectric.buildActivity(LiveKitCallActivity::class.java, intent).setup()
        app.await { screen.get().isFinishing.takeIf { it } }
        screen.destroy()
        return request.invitationId
    }

    private fun outcome(invitationId: String) =
        app.await { app.viewModel.state.value.callOutcomes.firstOrNull { it.invitationId == invitationId && isTerminalAndroidCallOutcome(it.state) } }

    @Test
    fun aVideoCallFromARoomOpensTheCallScreenAndItsFailureReachesTheHistory() {
        ready()
        app.viewModel.startVideoCall("room-anna-boris-0003")
        val invitationId = runCallScreen()
        val active = app.viewModel.state.value
        assertEquals(null, active.activeCall)
        val outcome = outcome(invitationId)
        assertEquals(CallOutcomeState.Failed to CallOutcomeEndReason.RtcConnectionFailed, outcome.state to outcome.endReason)
        assertEquals(CallMedia.Video, outcome.media)
    }
}
