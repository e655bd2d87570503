/*
 * Runs a single LiveKit call, from an intent handle to teardown, and draws its full-screen Compose
 * UI. The activity resolves its request, registers end and accept callbacks, starts the foreground
 * service and obtains microphone and camera permissions, and only then connects the room. Room
 * events, accept signals and a remote-absence timer then move the call between phases. Every phase
 * change passes through transitionTo or finishCall, which report to the request and feed the
 * ringback state machine. Once finishCall has set ending, no later change gets through. Observable
 * fields feed CallScreen, whose buttons call back into the activity through small action objects.
 */
package app.superchat

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.VideocamOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import app.superchat.calls.livekit.CallEncryptionGate
import app.superchat.security.ConversationSecurityMode

import com.twilio.audioswitch.AudioDevice

import io.livekit.android.LiveKit
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt

import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer

/**
 * Preferred self-view size and the space around it, in dp. They are converted to pixels and passed
 * to boundedSelfViewSize and selfViewBounds, which fit the preview into the measured call area.
 */
private val SelfViewWidth = 112.dp
private val SelfViewHeight = 150.dp
private val SelfViewCornerRadius = 20.dp
private val SelfViewHorizontalMargin = 16.dp
private val SelfViewTopMargin = 64.dp
/**
 * Height kept free at the bottom of the call area when placing the self view, where the control
 * bar sits.
 */
private val SelfViewBottomReserved = 126.dp

/**
 * Waiting time for a remote side that left (or never came back after a reconnect) before the
 * call ends.
 */
private const val RemoteAbsenceTimeoutMillis = 30_000L
/**
 * Keeps a failure or closing message on screen before the activity finishes.
 */
private const val EndMessageMillis = 1_500L

/**
 * Hosts one LiveKit call. The request comes from [AndroidLiveKitCallRegistry] by the handle in the
 * intent; the activity keeps [LiveKitCallForegroundService] running, connects the room with the
 * join ticket, maps room events through [RoomEventCollector], renders [CallScreen] and reports
 * every phase to the request.
 */
class LiveKitCallActivity : ComponentActivity() {
    /**
     * Assigned in connect() by LiveKit.create. finishCall and onDestroy check isInitialized
     * because a failure before that point leaves it unset.
     */
    internal lateinit var room: Room
    /**
     * Non-null while a remote-absence timer is pending. handleRemoteAbsence uses it to avoid
     * starting a second timer, and finishCall cancels it.
     */
    internal var remoteAbsenceTimeout: Job? = null
    /**
     * Whether a remote participant is in the room; first read from the room's participant list
     * right after connecting.
     */
    internal var remotePresent = false
    /**
     * Internal and observable, so code outside the class can set it and CallScreen switches
     * between the remote video and the avatar.
     */
    internal var remoteVideo by mutableStateOf<VideoTrack?>(null)
    /**
     * Set once the call is on its way out, so later events and a deliberate disconnect are not
     * reported as failures.
     */
    internal var ending = false
        private set

    /**
     * Registry key read from the intent; onDestroy passes it back when releasing the request.
     */
    private var handle: String? = null
    private var request: AndroidLiveKitCallRequest? = null
    /**
     * Set by the accept callback. connect() checks it so that an outgoing call the callee already
     * answered does not fall back to Ringing.
     */
    private var remoteAccepted = false
    /**
     * Drives the screen. Change it only through transitionTo or finishCall, so that the request
     * and the ringback see every change.
     */
    private var phase by mutableStateOf(AndroidCallPhase.Preparing)
    /**
     * When non-null, it replaces the phase's own label on screen. transitionTo clears it and
     * finishCall sets it to the closing message.
     */
    private var phaseLabelOverride by mutableStateOf<String?>(null)
    /**
     * Stays null until room.connect returns, so the controls stay disabled and no video is drawn
     * before the room is usable.
     */
    private var connectedRoom by mutableStateOf<Room?>(null)
    private var microphoneEnabled by mutableStateOf(true)
    private var cameraEnabled by mutableStateOf(false)
    private var cameraPosition by mutableStateOf(CameraPosition.FRONT)
    private var cameraSwitchPending by mutableStateOf(false)
    private var localVideo by mutableStateOf<LocalVideoTrack?>(null)
    /**
     * Mirrors the audio switch handler: the device listener set in connect() refreshes both the
     * selected and the available routes.
     */
    private var selectedAudioRoute by mutableStateOf(CallAudioRoute.Unknown)
    private var availableAudioRoutes by mutableStateOf(emptyList<CallAudioRoute>())
    /**
     * True from a route request until the device listener next fires. Meanwhile the route button
     * is disabled and shows a pending label.
     */
    private var audioRouteChangePending by mutableStateOf(false)
    /**
     * Tone generator and the coroutine playing it while ringback sounds; stopRingbackTone clears
     * both together.
     */
    private var ringbackTone: ToneGenerator? = null
    private var ringbackJob: Job? = null
    /**
     * transitionTo gives it the call direction and each new phase, and finishCall and onDestroy
     * close it. It is built with start and stop action objects that wrap this activity.
     */
    private val ringback = CallRingbackStateMachine(StartRingbackToneAction(this), StopRingbackToneAction(this))

    /**
     * Kept as fields so the exact same function instances go to register and to unregister in
     * onDestroy. Both post to the UI thread before touching Compose state or finishing.
     */
    private val closer: (String) -> Unit = { message ->
        runOnUiThread { finishCall(AndroidCallPhase.Ended, AndroidCallEndReason.RemoteEnded, message) }
    }
    private val accepted: () -> Unit = {
        runOnUiThread {
            remoteAccepted = true
            // The callee answered: the ringback stops while its side joins the room.
            if (phase == AndroidCallPhase.Ringing) transitionTo(AndroidCallPhase.Connecting)
        }
    }
    /**
     * Result of the permission request launched in onCreate: the microphone is required, the
     * camera is optional.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.RECORD_AUDIO] != true) {
            terminateWithFailure("Нет доступа к микрофону", AndroidCallEndReason.PermissionDenied)
        } else {
            // Only an explicit denial turns the camera off. A null entry means the camera was
            // never asked for, which happens only when it was already off or already granted.
            if (granted[Manifest.permission.CAMERA] == false) cameraEnabled = false
            lifecycleScope.launch { connect() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle = intent.getStringExtra("app.superchat.livekit.REQUEST_HANDLE")
        // Without a live request there is nothing to show: the activity finishes before
        // registering anything, and onDestroy skips its teardown because request stays null.
        val request = AndroidLiveKitCallRegistry.request(handle) ?: run {
            finish()
            return
        }
        this.request = request
        // The camera starts on only for a video call that asked for it, so an audio call never
        // requests camera permission.
        cameraEnabled = request.video && request.cameraInitiallyEnabled
        setContent {
            SuperchatAndroidTheme {
                CallScreen(
                    room = connectedRoom,
                    video = request.video,
                    participantName = request.participantName,
                    outgoing = request.outgoing,
                    phase = phase,
                    phaseLabelOverride = phaseLabelOverride,
                    connected = connectedRoom != null && !ending,
                    microphoneEnabled = microphoneEnabled,
                    cameraEnabled = cameraEnabled,
                    selectedAudioRoute = selectedAudioRoute,
                    availableAudioRoutes = availableAudioRoutes,
                    audioRouteChangePending = audioRouteChangePending,
                    cameraPosition = cameraPosition,
                    cameraSwitchPending = cameraSwitchPending,
                    remoteVideo = remoteVideo,
                    localVideo = localVideo,
                    onMicrophone = ToggleMicrophoneAction(this),
                    onCamera = ToggleCameraAction(this),
                    onSpeaker = ToggleSpeakerAction(this),
                    onAudioRoute = SelectAudioRouteAction(this),
                    onSwitchCamera = SwitchCameraAction(this),
                    onEnd = { finishCall(AndroidCallPhase.Ended, AndroidCallEndReason.LocalEnded, null) },
                )
            }
        }
        // Registration follows setContent, so an already-terminated call still renders its message
        // for EndMessageMillis before finishing. Since no room exists yet, finishCall only waits
        // and finishes.
        val registration = AndroidLiveKitCallRegistry.register(request.callKey, closer, accepted)
        if (registration is AndroidLiveKitRegistrationResult.AlreadyTerminated) {
            finishCall(AndroidCallPhase.Ended, AndroidCallEndReason.RemoteEnded, registration.message)
            return
        }
        // Started before any permission request or connection. If it throws, the call ends as
        // Failed and nothing further runs.
        runCatching { LiveKitCallForegroundService.start(this, request.video) }.onFailure { error ->
            AndroidCallDiagnostics.failure(AndroidCallPhase.Preparing, "foreground_service", error)
            terminateWithFailure("Не удалось начать звонок", AndroidCallEndReason.CallScreenFailed)
            return
        }
        // Microphone permission is always checked; camera permission only when the camera is to
        // start on. Example: a video call with the camera on and only audio granted asks for
        // CAMERA alone.
        val missing = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA.takeIf { cameraEnabled },
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Both paths end in connect(): directly when everything is granted, otherwise through the
        // permission callback.
        if (missing.isEmpty()) lifecycleScope.launch { connect() } else permissions.launch(missing.toTypedArray())
    }

    /**
     * Runs once per activity, from onCreate or the permission callback. The room is created and
     * its device listener and event collector attached before room.connect is awaited, so the
     * collector is already running during the connection attempt.
     */
    private suspend fun connect() {
        val request = request ?: return
        transitionTo(AndroidCallPhase.Connecting)
        // Calls are offered in standard rooms only, so the fail-closed gate plans transport-only
        // media: the room is created without E2EE options.
        CallEncryptionGate.prepare(ConversationSecurityMode.STANDARD, callKey = null)
        try {
            room = LiveKit.create(applicationContext)
            (room.audioHandler as? AudioSwitchHandler)?.audioDeviceChangeListener = { devices, selected ->
                runOnUiThread {
                    availableAudioRoutes = devices.map { it.toCallAudioRoute() }
                    selectedAudioRoute = selected?.toCallAudioRoute() ?: CallAudioRoute.Unknown
                    audioRouteChangePending = false
                }
            }
            // Collects room events for the activity's lifetime in lifecycleScope.
            // RoomEventCollector receives the activity and acts on it through its internal
            // members.
            lifecycleScope.launch { room.events.events.collect(RoomEventCollector(this@LiveKitCallActivity)) }
            // Suspends until the connection attempt finishes. Any failure here, or in room
            // creation, is reported as an RTC connection failure.
            room.connect(request.ticket.serverUrl, request.ticket.accessToken)
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so a destroyed lifecycle scope stops the coroutine instead
            // of reporting a failed call.
            throw error
        } catch (error: Throwable) {
            // Also catches the errors of loading LiveKit's WebRTC library.
            failConnection("Не удалось подключиться", AndroidCallEndReason.RtcConnectionFailed, error)
            return
        }
        // The call may have been ended while connecting. The room is then left for finishCall and
        // onDestroy to tear down, and the microphone is never enabled.
        if (ending) return
        // Publishing the room enables the controls and video rendering in CallScreen.
        connectedRoom = room
        try {
            room.localParticipant.setMicrophoneEnabled(true)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            AndroidCallDiagnostics.failure(phase, "microphone", error)
            terminateWithFailure("Не удалось включить микрофон", AndroidCallEndReason.MicrophoneFailed)
            return
        }
        // Camera failures are only logged; the call goes on with audio.
        if (cameraEnabled) setCamera(true)
        remotePresent = room.remoteParticipants.isNotEmpty()
        // Chooses the first phase after connecting. Example: an outgoing call whose callee already
        // accepted but has not joined yet matches no branch and stays Connecting. An incoming call
        // with nobody in the room goes to RemoteLeft and starts the absence timer.
        when {
            remotePresent -> transitionTo(AndroidCallPhase.Connected)
            !request.outgoing -> handleRemoteAbsence()
            !remoteAccepted -> transitionTo(AndroidCallPhase.Ringing)
        }
    }

    /**
     * Single entry point for non-final phase changes. It is ignored once the call is ending or
     * when the phase is unchanged, so a duplicate event reports nothing twice.
     */
    internal fun transitionTo(next: AndroidCallPhase) {
        val request = request ?: return
        if (ending || phase == next) return
        phase = next
        // A new phase drops any custom label, so its standard label shows.
        phaseLabelOverride = null
        ringback.update(request.outgoing, next)
        AndroidCallDiagnostics.event(next, "phase")
        request.onPhaseChanged(AndroidCallLifecycleUpdate(next))
    }

    /**
     * Shows that the other side left and ends the call unless it returns within
     * [RemoteAbsenceTimeoutMillis].
     */
    internal fun handleRemoteAbsence() {
        // A second absence signal while the timer runs, or any signal after the call started
        // ending, changes nothing.
        if (ending || remoteAbsenceTimeout != null) return
        transitionTo(AndroidCallPhase.RemoteLeft)
        // Unless cancelled within 30 seconds, the call ends as RemoteEnded with no message, so the
        // activity finishes without an extra pause.
        remoteAbsenceTimeout = lifecycleScope.launch {
            delay(RemoteAbsenceTimeoutMillis)
            finishCall(AndroidCallPhase.Ended, AndroidCallEndReason.RemoteEnded, null)
        }
    }

    internal fun terminateWithFailure(message: String, reason: AndroidCallEndReason) {
        finishCall(AndroidCallPhase.Failed, reason, message)
    }

    /**
     * Logs the cause under rtc_connect with the current phase, then ends the call as Failed.
     */
    internal fun failConnection(message: String, reason: AndroidCallEndReason, error: Throwable) {
        AndroidCallDiagnostics.failure(phase, "rtc_connect", error)
        terminateWithFailure(message, reason)
    }

    /**
     * Ends the call once: reports the final phase, shows [message] for a moment when there is one,
     * then disconnects and finishes.
     */
    private fun finishCall(finalPhase: AndroidCallPhase, reason: AndroidCallEndReason, message: String?) {
        // Takes effect only once: ending is set before anything else, so later calls from
        // callbacks, the timer or the end button return early.
        val request = request ?: return
        if (ending) return
        ending = true
        // Stops a pending absence timer so it cannot end the call a second time.
        remoteAbsenceTimeout?.cancel()
        remoteAbsenceTimeout = null
        ringback.close()
        // The final phase is set directly, because transitionTo would ignore it now that ending is
        // true.
        phase = finalPhase
        phaseLabelOverride = message
        AndroidCallDiagnostics.event(finalPhase, reason.name)
        request.onPhaseChanged(AndroidCallLifecycleUpdate(finalPhase, reason))
        // Example: a failure with a message keeps it on screen for 1.5 seconds, while a hang-up
        // with no message finishes at once.
        val finishDelayMillis = if (message == null) 0L else EndMessageMillis
        lifecycleScope.launch {
            // Without a room, as when LiveKit.create threw or the call was already terminated at
            // registration, there is nothing to disconnect, so the activity only waits and
            // finishes.
            if (::room.isInitialized) {
                finishCallAfterDelay(finishDelayMillis)
            } else {
                delay(finishDelayMillis)
                finish()
            }
        }
    }

    internal fun toggleMicrophone() {
        // The target state is computed before launching. The shown state changes only after the
        // room accepts it, so a failure leaves the button as it was.
        val next = !microphoneEnabled
        lifecycleScope.launch {
            runCatching { room.localParticipant.setMicrophoneEnabled(next) }
                .onSuccess { microphoneEnabled = next }
                .onFailure { AndroidCallDiagnostics.failure(phase, "microphone_toggle", it) }
        }
    }

    internal fun toggleCamera() {
        lifecycleScope.launch { setCamera(!cameraEnabled) }
    }

    /**
     * Shared by connect() and the camera button. On success the preview track is re-read from the
     * camera publication, so localVideo follows whatever track that publication now holds,
     * possibly none.
     */
    private suspend fun setCamera(enabled: Boolean) {
        runCatching { room.localParticipant.setCameraEnabled(enabled) }
            .onSuccess {
                cameraEnabled = enabled
                localVideo = room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
            }
            .onFailure { AndroidCallDiagnostics.failure(phase, "camera_toggle", it) }
    }

    internal fun switchCamera() {
        // No local track means no camera to switch; the button that calls this is shown only when
        // a track exists.
        val track = localVideo ?: return
        val next = if (cameraPosition == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT
        // Disables the switch button and shows its spinner until the attempt finishes, whether it
        // succeeds or not.
        cameraSwitchPending = true
        lifecycleScope.launch {
            // The switch runs on the Default dispatcher, off the main thread. cameraPosition flips
            // only on success, which also flips the preview mirroring.
            runCatching { withContext(Dispatchers.Default) { track.switchCamera(position = next) } }
                .onSuccess { cameraPosition = next }
                .onFailure { AndroidCallDiagnostics.failure(phase, "camera_switch", it) }
            cameraSwitchPending = false
        }
    }

    /**
     * With only the earpiece and the speaker on offer, the route button toggles between them.
     */
    internal fun toggleSpeaker() {
        // Speaker goes to Earpiece; any other route, Bluetooth and Unknown included, goes to
        // Speaker.
        selectAudioRoute(if (selectedAudioRoute == CallAudioRoute.Speaker) CallAudioRoute.Earpiece else CallAudioRoute.Speaker)
    }

    internal fun selectAudioRoute(route: CallAudioRoute) {
        // Does nothing when the handler is not an AudioSwitchHandler or no available device maps
        // to the route, so the pending flag is set only for a real request.
        val handler = room.audioHandler as? AudioSwitchHandler ?: return
        val device = handler.availableAudioDevices.firstOrNull { it.toCallAudioRoute() == route } ?: return
        audioRouteChangePending = true
        // The device listener set in connect() reports the resulting selection and clears the
        // pending flag.
        handler.selectDevice(device)
    }

    /**
     * Reports whether the tone started. On failure it logs under the Ringing phase and returns
     * false.
     */
    internal fun startRingbackTone(): Boolean = runCatching {
        // Volume 80 on ToneGenerator's 0 to 100 scale, played on the voice call stream.
        val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
        ringbackTone = tone
        ringbackJob = lifecycleScope.launch { playRingbackTone(tone) }
        true
    }.getOrElse { error ->
        AndroidCallDiagnostics.failure(AndroidCallPhase.Ringing, "ringback_start", error)
        false
    }

    internal fun stopRingbackTone() {
        // The playing coroutine is cancelled before its generator is released.
        ringbackJob?.cancel()
        ringbackJob = null
        ringbackTone?.release()
        ringbackTone = null
    }

    /**
     * Runs on every destruction, including configuration changes. When a request was loaded, the
     * callbacks, ringback, room and service are always torn down.
     */
    override fun onDestroy() {
        request?.let { request ->
            AndroidLiveKitCallRegistry.unregister(request.callKey, closer, accepted)
            ringback.close()
            if (::room.isInitialized) room.release()
            LiveKitCallForegroundService.stop(this)
            // Only when finishing is the request ended and released from the registry. Otherwise
            // it stays registered under the same handle.
            if (isFinishing) {
                // Leaving the screen any other way than through the end button still ends the call.
                if (!ending) request.onPhaseChanged(AndroidCallLifecycleUpdate(AndroidCallPhase.Ended, AndroidCallEndReason.LocalEnded))
                AndroidLiveKitCallRegistry.release(handle, request)
                request.onEnded()
            }
        }
        super.onDestroy()
    }
}

/**
 * Apart from the call timer and the measured call area, all state comes in as parameters and every
 * action leaves through a callback.
 */
@Composable
fun CallScreen(
    room: Room?,
    video: Boolean,
    participantName: String,
    outgoing: Boolean,
    phase: AndroidCallPhase,
    phaseLabelOverride: String?,
    connected: Boolean,
    microphoneEnabled: Boolean,
    cameraEnabled: Boolean,
    selectedAudioRoute: CallAudioRoute,
    availableAudioRoutes: List<CallAudioRoute>,
    audioRouteChangePending: Boolean,
    cameraPosition: CameraPosition,
    cameraSwitchPending: Boolean,
    remoteVideo: VideoTrack?,
    localVideo: LocalVideoTrack?,
    onMicrophone: () -> Unit,
    onCamera: () -> Unit,
    onSpeaker: () -> Unit,
    onAudioRoute: (CallAudioRoute) -> Unit,
    onSwitchCamera: () -> Unit,
    onEnd: () -> Unit,
) {
    // Saved across recreation and never reset, so after Reconnecting the timer resumes where it
    // stopped.
    var elapsed by rememberSaveable { mutableStateOf(0L) }
    var callAreaSize by remember { mutableStateOf(IntSize.Zero) }
    LaunchedEffect(phase) {
        // Ticks once a second only while Connected. A phase change cancels the effect and starts a
        // new one, which loops only if the new phase is Connected.
        while (phase == AndroidCallPhase.Connected) { delay(1000); elapsed += 1 }
    }
    val status = when (phase) {
        // Example: 125 elapsed seconds show as 02:05. Minutes are not capped, so one hour shows as
        // 60:00.
        AndroidCallPhase.Connected -> "%02d:%02d".format(elapsed / 60, elapsed % 60)
        else -> phaseLabelOverride ?: phase.userFacingLabel(outgoing)
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF102018))
            .safeDrawingPadding()
            .onSizeChanged { callAreaSize = it },
        contentAlignment = Alignment.TopStart,
    ) {
        // Remote video replaces the avatar only in a video call once both the room and a remote
        // track exist. The status text belongs to the avatar layout, so it is hidden while remote
        // video shows.
        if (video && remoteVideo != null && room != null) {
            VideoSurface(room, remoteVideo, false, false)
        } else {
            Column(
                Modifier.align(Alignment.Center).padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Surface(
                    modifier = Modifier.size(112.dp),
                    shape = CircleShape,
                    color = Color(0xFFDCEBE2),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // First non-blank character, upper-cased; a blank name shows a question
                        // mark. Example: "  anna" gives "A".
                        val initial = participantName.trim().firstOrNull()?.uppercase() ?: "?"
                        Text(
                            text = initial,
                            color = Color(0xFF245C45),
                            style = MaterialTheme.typography.displayLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Text(
                    text = participantName,
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = status,
                    color = Color.White.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The spinner shows only in the two phases before the room is connected.
                if (phase == AndroidCallPhase.Preparing || phase == AndroidCallPhase.Connecting) {
                    CircularProgressIndicator(
                        color = Color(0xFFAFC89F),
                        strokeWidth = 2.dp,
                    )
                }
            }
        }

        Row(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Wordmark with only its middle letters bold.
            Text(
                text = buildAnnotatedString {
                    append("su")
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append("perch")
                    }
                    append("at")
                },
                color = Color.White.copy(alpha = 0.88f),
                style = MaterialTheme.typography.titleMedium,
            )
        }

        // The self view appears whenever the camera is meant to be on, even before a local track
        // exists, in which case it shows a placeholder.
        if (video && cameraEnabled) {
            DraggableSelfView(
                callAreaSize = callAreaSize,
                room = room,
                localVideo = localVideo,
                cameraPosition = cameraPosition,
                cameraSwitchPending = cameraSwitchPending,
                onSwitchCamera = onSwitchCamera,
            )
        }

        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            color = Color(0xFF1C2D25).copy(alpha = 0.96f),
            shape = RoundedCornerShape(28.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled until connected; the label and icon follow the muted state.
                CallControl(
                    if (microphoneEnabled) "Микрофон" else "Без звука",
                    connected, microphoneEnabled,
                    if (microphoneEnabled) Icons.Outlined.Mic else Icons.Outlined.MicOff,
                    onClick = onMicrophone,
                )
                // Also disabled while a route change is waiting for confirmation from the device
                // listener.
                CallAudioRouteControl(
                    selectedRoute = selectedAudioRoute,
                    availableRoutes = availableAudioRoutes,
                    enabled = connected && !audioRouteChangePending,
                    pending = audioRouteChangePending,
                    onToggle = onSpeaker,
                    onSelect = onAudioRoute,
                )
                // The camera button exists only in video calls.
                if (video) CallControl(
                    if (cameraEnabled) "Камера" else "Без видео",
                    connected, cameraEnabled,
                    if (cameraEnabled) Icons.Outlined.Videocam else Icons.Outlined.VideocamOff,
                    onClick = onCamera,
                )
                // The end button is always enabled, so the call can be ended before it connects;
                // finishCall ignores repeated presses.
                CallControl("Завершить", true, true, Icons.Outlined.CallEnd, destructive = true, onClick = onEnd)
            }
        }
    }
}

@Composable
private fun DraggableSelfView(
    callAreaSize: IntSize,
    room: Room?,
    localVideo: LocalVideoTrack?,
    cameraPosition: CameraPosition,
    cameraSwitchPending: Boolean,
    onSwitchCamera: () -> Unit,
) {
    // Nothing is drawn until the call area has been measured, because callAreaSize starts at zero.
    if (callAreaSize.width <= 0 || callAreaSize.height <= 0) return

    val density = LocalDensity.current
    val marginX = with(density) { SelfViewHorizontalMargin.toPx() }
    val topMargin = with(density) { SelfViewTopMargin.toPx() }
    val bottomReserved = with(density) { SelfViewBottomReserved.toPx() }
    val desiredWidth = with(density) { SelfViewWidth.toPx() }
    val desiredHeight = with(density) { SelfViewHeight.toPx() }
    val measuredSize = boundedSelfViewSize(
        containerWidth = callAreaSize.width.toFloat(),
        containerHeight = callAreaSize.height.toFloat(),
        desiredWidth = desiredWidth,
        desiredHeight = desiredHeight,
        horizontalMargin = marginX,
        topMargin = topMargin,
        bottomReserved = bottomReserved,
    )
    // Skipped when the helper leaves no positive size for the preview.
    if (measuredSize.width <= 0f || measuredSize.height <= 0f) return

    val selfViewWidth = with(density) { measuredSize.width.toDp() }
    val selfViewHeight = with(density) { measuredSize.height.toDp() }
    // Below 96 dp wide, the switch button and its icon are drawn smaller.
    val compactSelfView = selfViewWidth < 96.dp
    val bounds = selfViewBounds(
        containerWidth = callAreaSize.width.toFloat(),
        containerHeight = callAreaSize.height.toFloat(),
        viewWidth = measuredSize.width,
        viewHeight = measuredSize.height,
        horizontalMargin = marginX,
        topMargin = topMargin,
        bottomReserved = bottomReserved,
    )

    // Stored as the enum name so it fits in saved instance state. The corner below parses it back and
    // falls back to BottomEnd for any unknown name.
    var savedCorner by rememberSaveable { mutableStateOf(SelfViewCorner.BottomEnd.name) }
    var dragging by remember { mutableStateOf(false) }
    // Starts at the bottom-end corner; the effect below moves it to the saved corner on first
    // composition.
    var position by remember { mutableStateOf(bounds.positionFor(SelfViewCorner.BottomEnd)) }

    val corner = runCatching { SelfViewCorner.valueOf(savedCorner) }.getOrDefault(SelfViewCorner.BottomEnd)
    // Snaps to the saved corner whenever the bounds or the corner change, for example after
    // rotation. It skips this while a drag is in progress, so a layout change does not pull the
    // view from under the finger.
    LaunchedEffect(bounds, corner, dragging) {
        if (!dragging) {
            position = bounds.positionFor(corner)
        }
    }

    // The offset comes before the size so the whole box moves. Clipping comes before the
    // background and border so they stay inside the rounded shape.
    Box(
        modifier = Modifier
            .offset { IntOffset(position.x.roundToInt(), position.y.roundToInt()) }
            .width(selfViewWidth)
            .height(selfViewHeight)
            .pointerInput(bounds) {
                // Keyed on bounds, so the gesture handlers restart with the current bounds after
                // the call area changes. Ending or cancelling a drag snaps to the nearest corner
                // and saves its name for recreation.
                detectDragGestures(
                    onDragStart = { dragging = true },
                    onDragEnd = {
                        val nearest = bounds.nearestCorner(position)
                        savedCorner = nearest.name
                        position = bounds.positionFor(nearest)
                        dragging = false
                    },
                    onDragCancel = {
                        val nearest = bounds.nearestCorner(position)
                        savedCorner = nearest.name
                        position = bounds.positionFor(nearest)
                        dragging = false
                    },
                ) { change, dragAmount ->
                    change.consume()
                    // Each drag step is clamped, so the view stays inside the bounds mid-drag.
                    position = bounds.clamp(SelfViewPosition(position.x + dragAmount.x, position.y + dragAmount.y))
                }
            }
            .clip(RoundedCornerShape(SelfViewCornerRadius))
            .background(Color(0xFF1C2D25))
            .border(1.dp, Color.White.copy(alpha = 0.34f), RoundedCornerShape(SelfViewCornerRadius)),
        contentAlignment = Alignment.Center,
    ) {
        // The preview is mirrored only for the front camera.
        if (localVideo != null && room != null) {
            RoundedVideoSurface(
                room = room,
                track = localVideo,
                mirror = cameraPosition == CameraPosition.FRONT,
                cornerRadius = SelfViewCornerRadius,
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Outlined.Videocam, contentDescription = null, tint = Color.White.copy(alpha = 0.78f))
                Text(
                    text = "Вы",
                    color = Color.White.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }

        // The switch button shows only with a local track, matching the no-track guard in
        // switchCamera. It is disabled and shows a spinner while a switch runs.
        if (localVideo != null) {
            Surface(
                onClick = onSwitchCamera,
                enabled = !cameraSwitchPending,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(if (compactSelfView) 6.dp else 8.dp)
                    .size(if (compactSelfView) 32.dp else 38.dp),
                shape = CircleShape,
                color = Color(0xFF102018).copy(alpha = 0.82f),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    if (cameraSwitchPending) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Outlined.Cameraswitch,
                            contentDescription = if (cameraPosition == CameraPosition.FRONT) {
                                "Переключить на основную камеру"
                            } else {
                                "Переключить на фронтальную камеру"
                            },
                            modifier = Modifier.size(if (compactSelfView) 18.dp else 22.dp),
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CallAudioRouteControl(
    selectedRoute: CallAudioRoute,
    availableRoutes: List<CallAudioRoute>,
    enabled: Boolean,
    pending: Boolean,
    onToggle: () -> Unit,
    onSelect: (CallAudioRoute) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Unknown is never offered, and a repeated route is listed once.
    val visibleRoutes = availableRoutes.filter { it != CallAudioRoute.Unknown }.distinct()
    // With only earpiece and speaker the button toggles; otherwise it opens a route picker.
    val canChooseRoute = visibleRoutes.size > 2 ||
        visibleRoutes.any { it == CallAudioRoute.Bluetooth || it == CallAudioRoute.Wired }

    // Example: earpiece and speaker alone make the button a toggle, while adding a Bluetooth
    // headset opens the menu instead. A list holding only the speaker also toggles.
    Box(contentAlignment = Alignment.TopStart) {
        // Highlighted for any route other than earpiece or unknown. The label reads as pending
        // until the device listener confirms the change.
        CallControl(
            label = if (pending) "Переключаем" else selectedRoute.userFacingLabel(),
            enabled = enabled,
            active = selectedRoute != CallAudioRoute.Earpiece && selectedRoute != CallAudioRoute.Unknown,
            icon = Icons.AutoMirrored.Outlined.VolumeUp,
            onClick = { if (canChooseRoute) expanded = true else onToggle() },
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Each item closes the menu and passes its route to onSelect; the current route
            // carries a check mark.
            visibleRoutes.forEach { route ->
                DropdownMenuItem(
                    text = {
                        Text(if (route == selectedRoute) "${route.userFacingLabel()} ✓" else route.userFacingLabel())
                    },
                    onClick = {
                        expanded = false
                        onSelect(route)
                    },
                )
            }
        }
    }
}

/**
 * Round button with a one-line label. A destructive button is larger and uses the destructive
 * color whatever its active state.
 */
@Composable
private fun CallControl(
    label: String,
    enabled: Boolean,
    active: Boolean,
    icon: ImageVector,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Surface(
            modifier = Modifier.size(if (destructive) 62.dp else 56.dp),
            enabled = enabled,
            shape = CircleShape,
            color = when {
                destructive -> androidDestructive
                active -> Color.White
                else -> Color.White.copy(alpha = 0.14f)
            },
            onClick = onClick,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    tint = when {
                        destructive -> Color.White
                        active -> Color(0xFF102018)
                        else -> Color.White
                    },
                    modifier = Modifier.size(27.dp),
                )
            }
        }
        // The label dims when disabled; the icon's content description reuses the label.
        Text(
            label,
            color = Color.White.copy(alpha = if (enabled) 0.86f else 0.38f),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

/**
 * Renders a track into a full-size SurfaceView. One renderer is kept per room and context: the
 * first effect reattaches it when the track changes, and the second releases it when it leaves
 * composition.
 */
@Composable
private fun VideoSurface(room: Room, track: VideoTrack, mirror: Boolean, overlay: Boolean) {
    val context = LocalContext.current
    val renderer = remember(room, context) {
        SurfaceViewRenderer(context).also {
            room.initVideoRenderer(it)
            // overlay decides whether this surface is placed as a media overlay; the remote view
            // passes false.
            it.setZOrderMediaOverlay(overlay)
            it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        }
    }
    DisposableEffect(track, renderer) {
        track.addRenderer(renderer)
        onDispose { track.removeRenderer(renderer) }
    }
    DisposableEffect(renderer) {
        onDispose { renderer.release() }
    }
    // Mirroring is reapplied on each update, so a change takes effect without a new renderer.
    AndroidView(factory = { renderer }, modifier = Modifier.fillMaxSize(), update = { it.setMirror(mirror) })
}

/**
 * TextureView variant used for the self view. Being an ordinary view, it can be clipped to rounded
 * corners and drawn non-opaque over the screen background.
 */
@Composable
private fun RoundedVideoSurface(room: Room, track: VideoTrack, mirror: Boolean, cornerRadius: Dp) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val radiusPx = with(density) { cornerRadius.toPx() }
    // Recreated only when the pixel radius changes, for example after a density change.
    val outlineProvider = remember(radiusPx) { RoundedVideoOutlineProvider(radiusPx) }
    val renderer = remember(room, context) {
        TextureViewRenderer(context).also {
            room.initVideoRenderer(it)
            it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            it.setOpaque(false)
        }
    }
    DisposableEffect(track, renderer) {
        track.addRenderer(renderer)
        onDispose { track.removeRenderer(renderer) }
    }
    DisposableEffect(renderer) {
        onDispose { renderer.release() }
    }
    // Rounding is applied twice: by the Compose clip and by the view's own outline clip set in
    // update.
    AndroidView(
        factory = { renderer },
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(cornerRadius)),
        update = {
            it.setMirror(mirror)
            it.outlineProvider = outlineProvider
            it.clipToOutline = true
            it.invalidateOutline()
        },
    )
}

/**
 * Exhaustive over the four device types, so this never yields Unknown. Unknown arises only where
 * no device is selected.
 */
internal fun AudioDevice.toCallAudioRoute(): CallAudioRoute = when (this) {
    is AudioDevice.Earpiece -> CallAudioRoute.Earpiece
    is AudioDevice.Speakerphone -> CallAudioRoute.Speaker
    is AudioDevice.BluetoothHeadset -> CallAudioRoute.Bluetooth
    is AudioDevice.WiredHeadset -> CallAudioRoute.Wired
}

/**
 * Labels shown on the route button and in its menu.
 */
private fun CallAudioRoute.userFacingLabel(): String = when (this) {
    CallAudioRoute.Earpiece -> "Телефон"
    CallAudioRoute.Speaker -> "Динамик"
    CallAudioRoute.Bluetooth -> "Bluetooth"
    CallAudioRoute.Wired -> "Гарнитура"
    CallAudioRoute.Unknown -> "Аудио"
}

/**
 * Ringing is the only phase whose label depends on call direction.
 */
private fun AndroidCallPhase.userFacingLabel(outgoing: Boolean): String = when (this) {
    AndroidCallPhase.Preparing -> "Готовим звонок…"
    AndroidCallPhase.Connecting -> "Соединяем…"
    AndroidCallPhase.Ringing -> if (outgoing) "Звоним…" else "Входящий звонок"
    AndroidCallPhase.Connected -> "На связи"
    AndroidCallPhase.Reconnecting -> "Восстанавливаем связь…"
    AndroidCallPhase.RemoteLeft -> "Собеседник отключился"
    AndroidCallPhase.Declined -> "Вызов отклонён"
    AndroidCallPhase.Unanswered -> "Нет ответа"
    AndroidCallPhase.Failed -> "Не удалось подключиться"
    AndroidCallPhase.Ended -> "Звонок завершён"
}
