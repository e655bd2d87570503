/*
 * Tests calls end to end against the messaging server under Robolectric. Each test instance starts
 * the server on the default port, a harness signed in with the seeded token, and a REST client for
 * a second user who shares a room with that token's user. A test waits for startup and the
 * realtime connection, grants audio and camera permissions, then places or receives a call. The
 * helpers press a button in the incoming overlay, run the launched call screen until it finishes,
 * and wait for a terminal outcome in the view-model state.
 */
package app.superchat

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Calls from the start against the messaging stand-in; LiveKit stops where its WebRTC library would load. */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    /**
     * Field order matters: the server is bound before the harness starts the app, whose startup
     * connects to it.
     */
    private val standIn = standInOnDefaultPort()
    private val app = AppHarness(AnnaToken)
    private val boris = borisRest(standIn.baseUrl)

    @After
    fun stop() {
        app.close()
        standIn.stop()
    }

    private fun ready() {
        assertEquals(AndroidStartupState.Ready, app.settledStartup())
        app.await { app.viewModel.state.value.realtimeConnected.takeIf { it } }
        // Permissions are granted once startup is done and before any call, so the call screen may
        // use the microphone and camera.
        shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    /**
     * The second user starts the call through REST; the app receives it only over its realtime
     * connection.
     */
    private fun borisCalls(media: CallMedia): CallInvitationDto = runBlocking { boris.startCall("room-anna-boris-0003", media, null) }

    /** The incoming-call overlay's texts once it shows [invitation]; [click] presses the button with that label. */
    private fun overlay(invitation: CallInvitationDto, click: String): List<String> {
        // Waits until the view model's incoming call is this invitation, so the dialog clicked
        // next belongs to it.
        app.await { app.viewModel.state.value.incomingCall?.takeIf { it.invitationId == invitation.invitationId } }
        return app.clickInLatestDialog(click)
    }

    private fun outcome(invitationId: String) =
        app.await { app.viewModel.state.value.callOutcomes.firstOrNull { it.invitationId == invitationId && isTerminalAndroidCallOutcome(it.state) } }

    @Test
    fun aVideoCallFromARoomOpensTheCallScreenAndItsFailureReachesTheHistory() {
        ready()
        app.viewModel.startVideoCall("room-anna-boris-0003")
        // runCallScreen returns the request the registry held; its invitation id links the outcome
        // below to this call.
        val invitationId = app.runCallScreen().invitationId
        // Once the call screen has finished, no active call is left in state.
        assertNull(app.viewModel.state.value.activeCall)
        val outcome = outcome(invitationId)
        assertEquals(CallOutcomeState.Failed to CallOutcomeEndReason.RtcConnectionFailed, outcome.state to outcome.endReason)
        assertEquals(CallMedia.Video, outcome.media)
    }

    @Test
    fun anIncomingVideoCallOverTheWebSocketIsAnsweredWithoutVideo() {
        ready()
        val invitation = borisCalls(CallMedia.Video)
        val texts = overlay(invitation, click = "Без видео")
        assertTrue(texts.toString(), texts.containsAll(listOf("Борис Петров", "Входящий видеозвонок")))
        val request = app.runCallScreen()
        // The request is incoming and video, with the camera off at start: answering without video
        // keeps the call's media but starts with the camera disabled.
        assertEquals(listOf(invitation.invitationId, false, true, false), listOf(request.invitationId, request.outgoing, request.video, request.cameraInitiallyEnabled))
        val outcome = outcome(invitation.invitationId)
        assertEquals(CallAction.Accept to CallOutcomeState.Failed, outcome.viewerResponse to outcome.state)
    }

    @Test
    fun aDeclinedIncomingCallEndsDeclinedInTheHistory() {
        ready()
        val invitation = borisCalls(CallMedia.Audio)
        assertTrue("Входящий аудиозвонок" in overlay(invitation, click = "Отклонить"))
        assertEquals(CallOutcomeState.Declined, outcome(invitation.invitationId).state)
        // Declining also clears the incoming call from state.
        assertNull(app.viewModel.state.value.incomingCall)
    }
}

/**
 * The app's base URL names the default port, which other test runs on this machine may hold for a
 * while; a failed bind would reach the app's crash handler, so the port is probed first.
 */
internal fun standInOnDefaultPort(): MessagingStandIn.Handle {
    // Up to 300 probes, one second apart, so about five minutes, before giving up.
    repeat(300) {
        // Binding a ServerSocket on loopback and closing it at once shows whether the port is
        // free; a failed bind becomes an unsuccessful result instead of an exception.
        val free = runCatching { ServerSocket(MessagingStandIn.DefaultPort, 0, InetAddress.getLoopbackAddress()).close() }.isSuccess
        if (free) return MessagingStandIn.start(port = MessagingStandIn.DefaultPort)
        Thread.sleep(1_000)
    }
    error("port ${MessagingStandIn.DefaultPort} stays taken")
}

/**
 * The session lambda always yields the same fixed session for the second seeded user, so this
 * client needs no sign-in.
 */
internal fun borisRest(baseUrl: String) = MessagingRestClient(HttpClient(OkHttp) { install(ContentNegotiation) { json() } }, baseUrl, {
    MessagingAuthSession("standin-token-boris-0002-a91e0c47d2f35b86", "user-boris-0002", "Борис Петров", trusted = true)
})

/** Runs the call screen the registry launched until it finishes; returns its request. */
internal fun AppHarness.runCallScreen(): AndroidLiveKitCallRequest {
    // nextStartedActivity removes each started intent it returns, so any activities started before
    // the call screen are taken off the queue on the way.
    val intent = await { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == LiveKitCallActivity::class.java.name } }
    // The intent carries only a handle; the registry returns the full request stored under it.
    val request = AndroidLiveKitCallRegistry.request(intent.getStringExtra("app.superchat.livekit.REQUEST_HANDLE"))!!
    val screen = Robolectric.buildActivity(LiveKitCallActivity::class.java, intent).setup()
    // Setting up the screen must already have started the foreground service, and this is checked
    // before waiting for the screen to finish.
    assertEquals(LiveKitCallForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    await { screen.get().isFinishing.takeIf { it } }
    screen.destroy()
    // After destroy, the service has stopped and the registry no longer returns the request, so
    // each handle serves a single screen.
    assertEquals(LiveKitCallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    assertNull(AndroidLiveKitCallRegistry.request(intent.getStringExtra("app.superchat.livekit.REQUEST_HANDLE")))
    return request
}

/** Presses the button labelled [label] (its text or icon description) in the latest dialog; returns the dialog's texts. */
internal fun AppHarness.clickInLatestDialog(label: String): List<String> {
    // Waits for the most recent dialog to be showing, then searches only that dialog's window.
    val decor = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }.window!!.decorView
    // Walks the dialog's views breadth first, one level at a time, ending when a level has no
    // children left.
    val views = generateSequence(listOf<View>(decor)) { level ->
        level.filterIsInstance<ViewGroup>().flatMap { group -> (0 until group.childCount).map(group::getChildAt) }.ifEmpty { null }
    }.flatten()
    // The first Compose root found in the dialog supplies the semantics tree.
    val root = views.filterIsInstance<ViewRootForTest>().first().semanticsOwner.unmergedRootSemanticsNode
    val nodes = generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
    fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    // Matches the first clickable node that has a direct child carrying the label, the shape of a
    // button holding its text or icon.
    nodes.first { node -> SemanticsActions.OnClick in node.config && node.children.any { label in it.labels() } }
        .config[SemanticsActions.OnClick].action!!.invoke()
    // Returns the texts of the nodes gathered before the click, without content descriptions.
    return nodes.flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
}
