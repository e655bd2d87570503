/*
 * Checks that JcaDeviceBundleVerifier accepts a device bundle only when its signature is an ECDSA
 * P-256 signature over the canonical payload for the given tenant. signedBundle builds the bundle
 * with an empty signature, signs canonicalDeviceBundleSignaturePayload for the tenant and copies
 * the signature in. Changing the tenant, a signed field or the curve must each make verify return
 * false, and RejectingDeviceBundleVerifier refuses even a valid bundle.
 */
package app.superchat.messaging.server

import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.canonicalDeviceBundleSignaturePayload
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class JcaDeviceBundleVerifierTest {
    private fun keyPair(curve: String): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()

    /**
     * The public key goes into the bundle before signing, so the signed payload covers the key
     * that verify later reads.
     */
    private fun signedBundle(keys: KeyPair, tenantId: String): DevicePublicBundleDto {
        // URL-safe Base64 without padding, matching the "Base64Url" fields the bundle carries.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val unsigned = DevicePublicBundleDto(
            userId = "user-1", deviceId = "device-0001", keyPackageId = "kp-0001", credentialBase64Url = "Y3JlZA",
            keyPackageBase64Url = "a3A", deviceSigningPublicKeyBase64Url = encoder.encodeToString(keys.public.encoded),
            bundleSignatureBase64Url = "", createdAtEpochSeconds = 1, expiresAtEpochSeconds = 2,
        )
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(keys.private)
            // The tenant id is part of the signed bytes, so the same bundle cannot be replayed
            // under another tenant.
            update(canonicalDeviceBundleSignaturePayload(tenantId, unsigned))
        }.sign()
        return unsigned.copy(bundleSignatureBase64Url = encoder.encodeToString(signature))
    }

    @Test
    fun acceptsOnlyP256SignaturesOverTheTenantBoundPayload() {
        val bundle = signedBundle(keyPair("secp256r1"), "tenant-01")
        assertTrue(JcaDeviceBundleVerifier().verify("tenant-01", bundle))
        assertFalse(JcaDeviceBundleVerifier().verify("tenant-02", bundle))
        // Altering keyPackageId after signing changes the canonical payload, so the signature no
        // longer matches.
        assertFalse(JcaDeviceBundleVerifier().verify("tenant-01", bundle.copy(keyPackageId = "kp-0002")))
        // A correctly formed secp384r1 signature is still refused, so the verifier accepts P-256
        // keys only.
        assertFalse(JcaDeviceBundleVerifier().verify("tenant-01", signedBundle(keyPair("secp384r1"), "tenant-01")))
        assertFalse(RejectingDeviceBundleVerifier.verify("tenant-01", bundle))
    }
}
