package app.superchat

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import app.superchat.crypto.coordinator.MlsCoordinatorIdentity
import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.domain.CallAction
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.SendMessageRequest
import app.superchat.messaging.domain.StartTrustedDeviceApprovalRequest
import app.superchat.messaging.domain.TrustedDeviceApprovalDto
import app.superchat.messaging.domain.TrustedDeviceApprovalStatus
import app.superchat.messaging.domain.TrustedDeviceApprovalStatusRequest
import com.google.firebase.messaging.RemoteMessage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Pushes from the start against the messaging stand-in: this installation registers as Anna's
 * endpoint, and what the stand-in would send to it through FCM is handed to the FCM service.
 */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    private val standIn = standInOnDefaultPort()
    private val app = AppHarness(AnnaToken)
    private val boris = borisRest(standIn.baseUrl)
    private val room = "room-anna-boris-0003"
    private val installation = "fid-standin-anna-0000000001"
    private lateinit var fcm: SuperchatFirebaseMessagingService
    /**
     * A getter, so each read takes the shadow of the notification manager at that moment.
     */
    private val notifications get() = shadowOf(app.app.getSystemService(NotificationManager::class.java))

    @After
    fun stop() {
        app.close()
        standIn.stop()
    }

    /** Ready, notifications allowed, and FCM's installation id registered as Anna's push endpoint. */
    private fun registered() {
        assertEquals(AndroidStartupState.Ready, app.settledStartup())
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        fcm = Robolectric.setupService(SuperchatFirebaseMessagingService::class.java)
        // FCM is skipped: the installation id is handed to the service directly.
        // activePushDeviceId turning non-null shows that the registration went through.
        fcm.onRegistered(installation)
        app.await { app.viewModel.activePushDeviceId }
    }

    /** Hands the stand-in's latest push of [type] to this installation to the FCM service, as FCM would. */
    private fun deliverPush(type: String): Map<String, String> {
        val data = app.await { standIn.deliveries.lastOrNull { it.to == installation && it.data["type"] == type }?.data }
        fcm.onMessageReceived(RemoteMessage.Builder("standin@fcm").setData(data).build())
        return data
    }

    /**
     * Returns null when no notification has this id.
     */
    private fun title(id: Int) = notifications.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun pushedMessagesAndCallsMakeAndCancelTheirNotifications() {
        registered()
        runBlocking { boris.send(room, SendMessageRequest("client-message-push-0001", "Привет")) }
        // A message notification's id is the hashCode of its eventId, the same lookup used at 422
        // and 432.
        assertEquals("Новое сообщение", title(deliverPush("message").getValue("eventId").hashCode()))
        val invitation = runBlocking { boris.startCall(room, CallMedia.Audio, null) }
        deliverPush("call_invite")
        // Incoming calls use one fixed notification id rather than a per-event one.
        assertNotNull(notifications.getNotification(IncomingCallNotificationId))
        // The caller hangs up before an answer: the call notification goes, a missed call stays.
        runBlocking { boris.respondToCall(room, invitation.invitationId, CallAction.End) }
        deliverPush("call_response")
        // The caller ending the call removes the incoming-call notification, and a missed-call
        // notification takes its place.
        assertNull(notifications.getNotification(IncomingCallNotificationId))
        assertEquals("Пропущенный звонок", title(deliverPush("missed_call").getValue("eventId").hashCode()))
    }

    @Test
    fun aPushedMessageOpensItsRoomOnlyWhenItsNotificationIsTapped() {
        registered()
        runBlocking { boris.send(room, SendMessageRequest("client-message-push-0002", "Ты где?")) }
        val eventId = deliverPush("message").getValue("eventId")
        app.inViewModel { processPushInbox() }
        // Processing the push inbox alone must not select the room. Only the tapped notification
        // below does.
        assertNull(app.viewModel.state.value.selectedRoomId)
        // The notification's saved intent is replayed into the entry activity, and the activity it
        // starts next is handed to the app.
        val entry = Robolectric.buildActivity(AndroidPushEntryActivity::class.java, shadowOf(notifications.getNotification(eventId.hashCode())!!.contentIntent).savedIntent).create()
        app.deliver(shadowOf(entry.get()).nextStartedActivity)
        app.await { app.viewModel.state.value.selectedRoomId?.takeIf { it == room } }
    }

    @Test
    fun aCallAnsweredFromItsNotificationReachesTheCallScreenThroughTheVerifiedEntry() {
        registered()
        val invitation = runBlocking { boris.startCall(room, CallMedia.Video, null) }
        deliverPush("call_invite")
        val answer = notifications.getNotification(IncomingCallNotificationId)!!.extras
            .getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
        val entry = Robolectric.buildActivity(AndroidPushEntryActivity::class.java, shadowOf(answer).savedIntent).create()
        val forward = shadowOf(entry.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, forward.component?.className)
        // The entry activity forwards to MainActivity and finishes itself instead of staying on
        // the stack.
        assertTrue(entry.get().isFinishing)
        app.deliver(forward)
        val request = app.runCallScreen()
        // The invitation is incoming, so outgoing is false. It is a video call, so the camera
        // starts on.
        assertEquals(listOf(invitation.invitationId, false, true), listOf(request.invitationId, request.outgoing, request.cameraInitiallyEnabled))
        assertNull(notifications.getNotification(IncomingCallNotificationId))
    }

    @Test
    fun aPushedSignInApprovalRequestIsApprovedFromItsNotification() {
        registered()
        // Provisioning cannot publish this device here (the MLS vault's binding label is blanked):
        // its bundle is published as provisioning would, signed with the device key.
        val deviceId = AndroidDeviceIdentityStore(app.app).getOrCreate("tenant-standin", "user-anna-0001")
        val signer = AndroidDeviceBundleSigner(MlsCoordinatorIdentity("tenant-standin", "user-anna-0001", deviceId), requireHardwareBackedKey = true)
        val now = System.currentTimeMillis() / 1_000
        val bundle = DevicePublicBundleDto(
            "user-anna-0001", deviceId, "key-package-0001", credentialBase64Url = "c".repeat(32), keyPackageBase64Url = "k".repeat(32),
            deviceSigningPublicKeyBase64Url = signer.publicKeyBase64Url(), bundleSignatureBase64Url = "s".repeat(86),
            createdAtEpochSeconds = now, expiresAtEpochSeconds = now + 86_400,
        )
        // The device bundle must be published before an approval is asked for, because the
        // approval is answered from this device.
        runBlocking { app.viewModel.rest.publishDevice(signer.sign(bundle)) }
        // A new sign-in of Anna's elsewhere asks for approval.
        val asked = ask("", StartTrustedDeviceApprovalRequest("approval-request-0001", sessionBinding = "binding-1", attemptNonce = "nonce-1"))

        deliverPush("trusted_device_login_approval")
        val open = shadowOf(notifications.getNotification(TrustedDeviceApprovalNotificationId)!!.contentIntent).savedIntent
        app.deliver(open)
        app.await { app.viewModel.trustedDeviceApproval.value }
        assertTrue(app.clickInLatestDialog("Подтвердить").contains("Подтверждение входа"))
        // Approval is complete only when the dialog has closed and the auth ingress has nothing
        // left queued. Both must be true in the same poll.
        app.await { (app.viewModel.trustedDeviceApproval.value == null && AndroidTrustedDeviceAuthIngress.next(app.app) == null).takeIf { it } }
        // The asking side polls status with the same binding and nonce it started with.
        val status = ask("/status", TrustedDeviceApprovalStatusRequest(asked.approvalId, "binding-1", "nonce-1"))
        assertEquals(TrustedDeviceApprovalStatus.Approved, status.status)
    }

    /** The asking sign-in's side of the approval, which the app does not call. */
    private inline fun <reified T> ask(path: String, body: T): TrustedDeviceApprovalDto = runBlocking {
        HttpClient(OkHttp) { install(ContentNegotiation) { json() } }.use { http ->
            http.post(standIn.baseUrl + "/api/v1/auth/trusted-device-approvals" + path) {
                bearerAuth(AnnaToken)
                contentType(ContentType.Application.Json)
                setBody(body)
            }.body()
        }
    }
}
