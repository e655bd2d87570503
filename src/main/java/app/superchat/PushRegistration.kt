/*
 * Registers the device for FCM push: it reads the device id on the IO dispatcher, uses the
 * supplied installation id or else registers with FirebaseMessaging and reads the Firebase
 * installation id, then posts both to the REST API. runCatching discards any exception.
 */
package app.superchat

import app.superchat.messaging.domain.PushProvider
import app.superchat.messaging.domain.RegisterPushEndpointRequest

import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Registers this device's FCM push endpoint; failures are swallowed. */
internal class PushRegistration(
    private val refreshedInstallationId: String?,
    private val model: SuperchatViewModel,
    private val tenantId: String,
    private val userId: String,
) {
    suspend fun run() {
        runCatching {
            val uuid = withContext(Dispatchers.IO) {
                DeviceIdLookup(model, tenantId, userId)()
            }
            // A non-null refreshedInstallationId skips both Firebase calls.
            val token = refreshedInstallationId ?: run {
                FirebaseMessaging.getInstance().register().awaitCompletion()
                FirebaseInstallations.getInstance().id.awaitValue()
            }
            model.rest.registerPushEndpoint(
                RegisterPushEndpointRequest(
                    deviceId = uuid,
                    provider = PushProvider.Fcm,
                    installationId = token!!,
                    previewEnabled = false,
                ),
            )
            // Recorded only after the REST call returns, so on any failure the previous
            // activePushDeviceId stays.
            model.activePushDeviceId = uuid
        }
    }
}
