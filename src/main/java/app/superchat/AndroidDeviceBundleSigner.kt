/*
 * Signs device public bundles, trusted-device approval challenges and trusted-device session
 * challenges with one P-256 ECDSA key kept in the Android Keystore for this identity's tenant,
 * user and device. Every signing path first calls signingEntry, which creates the key on first use
 * under a lock shared by all instances, reloads it, and can refuse it if it is not in secure
 * hardware. Each method builds a canonical payload from identity fields plus its input, signs it
 * with SHA256withECDSA and passes the raw signature through encoded.
 */
package app.superchat

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import app.superchat.crypto.coordinator.MlsCoordinatorIdentity
import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.canonicalDeviceBundleSignaturePayload
import app.superchat.messaging.domain.TrustedDeviceApprovalChallengeDto
import app.superchat.messaging.domain.TrustedDeviceSessionChallengeDto
import app.superchat.messaging.domain.canonicalTrustedDeviceApprovalPayload
import app.superchat.messaging.domain.canonicalTrustedDeviceSessionPayload
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

internal class AndroidDeviceBundleSigner(
    private val identity: MlsCoordinatorIdentity,
    private val requireHardwareBackedKey: Boolean,
) : TrustedDeviceApprovalSigner, TrustedDeviceSessionSigner {
    /**
     * The alias comes from the first 40 characters of a sha256 over tenant, user and device, so
     * each identity gets its own keystore entry and a rotated device id leads to a new key.
     */
    private val alias = "superchat.device.sign.v1." + sha256(
        identity.tenantId,
        identity.userId,
        identity.deviceId,
    ).take(40)

    /**
     * A call made before any signing still creates the key, so the public key can be published
     * first.
     */
    fun publicKeyBase64Url(): String =
        encoded(signingEntry().certificate.publicKey.encoded)

    fun sign(unsigned: DevicePublicBundleDto): DevicePublicBundleDto {
        // A bundle for another user or device is rejected with IllegalArgumentException, so this
        // key never vouches for a different identity.
        require(
            unsigned.userId == identity.userId && unsigned.deviceId == identity.deviceId,
        ) { "device_bundle_identity_mismatch" }
        val entry = signingEntry()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(entry.privateKey)
            update(canonicalDeviceBundleSignaturePayload(identity.tenantId, unsigned))
            sign()
        }
        // Only the signature field is replaced; the other fields, together with the tenant id, are
        // what was signed.
        return unsigned.copy(
            bundleSignatureBase64Url = encoded(signature),
        )
    }

    override fun sign(challenge: TrustedDeviceApprovalChallengeDto): String {
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(signingEntry().privateKey)
            update(
                canonicalTrustedDeviceApprovalPayload(
                    identity.tenantId,
                    identity.userId,
                    identity.deviceId,
                    challenge,
                ),
            )
            sign()
        }
        return encoded(signature)
    }

    /**
     * Unlike the approval payload, this payload binds tenant, user, challenge and session token
     * but not the device id.
     */
    override fun sign(challenge: TrustedDeviceSessionChallengeDto, sessionToken: String): String {
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(signingEntry().privateKey)
            update(
                canonicalTrustedDeviceSessionPayload(
                    identity.tenantId,
                    identity.userId,
                    challenge,
                    sessionToken,
                ),
            )
            sign()
        }
        return encoded(signature)
    }

    /**
     * The lock stops two threads from both finding the alias missing and each generating a key
     * pair under it.
     */
    private fun signingEntry(): KeyStore.PrivateKeyEntry = synchronized(KeyCreationLock) {
        // With the Android Keystore provider, load(null) opens the store; there is no file or
        // password.
        val store = KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
        if (!store.containsAlias(alias)) {
            val generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                AndroidKeyStore,
            )
            generator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).apply {
                    setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    setDigests(KeyProperties.DIGEST_SHA256)
                    // No user authentication is needed, so signing works without a prompt.
                    setUserAuthenticationRequired(false)
                }.build(),
            )
            generator.generateKeyPair()
        }
        // If the alias holds some other entry type, the cast gives null and error throws
        // IllegalStateException.
        val entry = store.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            ?: error("device_signing_key_missing")
        if (requireHardwareBackedKey) {
            requireHardwareBacked(entry.privateKey)
        }
        entry
    }

    private fun requireHardwareBacked(privateKey: PrivateKey) {
        val info = KeyFactory.getInstance(privateKey.algorithm, AndroidKeyStore)
            .getKeySpec(privateKey, KeyInfo::class.java)
        // From API 31 both trusted-environment and StrongBox levels count as hardware; older
        // versions use the deprecated isInsideSecureHardware flag.
        val hardwareBacked = if (Build.VERSION.SDK_INT >= 31) {
            info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
                info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
        } else {
            @Suppress("DEPRECATION")
            info.isInsideSecureHardware
        }
        require(hardwareBacked) { "device_signing_hardware_key_unavailable" }
    }

    private companion object {
        const val AndroidKeyStore = "AndroidKeyStore"
        val KeyCreationLock = Any()
    }
}
