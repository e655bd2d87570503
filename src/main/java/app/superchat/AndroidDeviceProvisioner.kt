/*
 * Registers this Android device with the messaging server and keeps its supply of published key
 * packages topped up. provision first checks that the server session belongs to the expected user.
 * It then resolves the local device id, rotating it if the server lists that id as revoked, and
 * initializes the coordinator for that identity. Finally it builds, signs and publishes bundles
 * until the server's reported available count reaches the target. The device list is fetched once,
 * before any publishing.
 */
package app.superchat

import android.content.Context
import app.superchat.crypto.coordinator.MlsCoordinatorIdentity
import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.client.MessagingRestClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidDeviceProvisioner(
    context: Context,
    private val rest: MessagingRestClient,
    requireHardwareBackedKey: Boolean,
) {
    private val identities = AndroidDeviceIdentityStore(context)
    private val coordinators = AndroidMlsCoordinatorProvider(context, rest, requireHardwareBackedKey)
    private val requireHardware = requireHardwareBackedKey

    suspend fun provision(expectedUserId: String): MlsCoordinatorIdentity = withContext(Dispatchers.IO) {
        val session = rest.session()
        // The mismatch check throws before any local identity is read or created, so a wrong
        // session leaves device storage untouched.
        require(session.userId == expectedUserId) { "messaging_session_user_mismatch" }
        val local = identities.getOrCreate(session.tenantId, session.userId)
        val existing = rest.devices().devices
        val deviceId =
            if (existing.any { it.deviceId == local && it.revokedAtEpochSeconds != null }) {
                identities.rotate(session.tenantId, session.userId)
            } else {
                local
            }
        val identity = MlsCoordinatorIdentity(session.tenantId, session.userId, deviceId)
        coordinators.ensureInitialized(identity)
        val signer = AndroidDeviceBundleSigner(identity, requireHardware)
        // Revoked entries are skipped here, so after a rotation or a first registration the count
        // starts at 0 and the loop publishes until the target is reached.
        val registered = existing.firstOrNull { it.deviceId == deviceId && it.revokedAtEpochSeconds == null }
        var availableCount = registered?.availableKeyPackageCount ?: 0
        coordinators.open(identity).use { coordinator ->
            // Publish fresh key packages until the server reports enough available ones.
            while (availableCount < TargetAvailableKeyPackages) {
                val now = System.currentTimeMillis() / 1_000L
                val prepared = coordinator.prepareDeviceBundle(now, now + KeyPackageLifetimeSeconds)
                val unsigned =
                    DevicePublicBundleDto(
                        userId = identity.userId,
                        deviceId = identity.deviceId,
                        keyPackageId = prepared.keyPackageId,
                        credentialBase64Url = encoded(prepared.credential),
                        keyPackageBase64Url = encoded(prepared.keyPackage),
                        deviceSigningPublicKeyBase64Url = signer.publicKeyBase64Url(),
                        // Zeroed placeholder; the real signature is filled in by the signer.
                        bundleSignatureBase64Url = encoded(ByteArray(64)),
                        createdAtEpochSeconds = prepared.createdAtEpochSeconds,
                        expiresAtEpochSeconds = prepared.expiresAtEpochSeconds,
                    )
                val signed = signer.sign(unsigned)
                val status = rest.publishDevice(signed)
                // The count comes from the server's reply, not a local increment; starting at 7,
                // the loop stops once a reply reports 10 or more.
                availableCount = status.availableKeyPackageCount
                // Confirmation follows a successful publish; if publishDevice throws, the prepared
                // package stays unconfirmed.
                coordinator.confirmDeviceBundlePublished(prepared.keyPackage)
            }
        }
        // Returns the identity carrying the possibly rotated device id.
        identity
    }

    private companion object {
        const val TargetAvailableKeyPackages = 10
        /**
         * 30 days, which is 2,592,000 seconds.
         */
        const val KeyPackageLifetimeSeconds = 30L * 24L * 60L * 60L
    }
}
