/*
 * Checks that a device public bundle was signed by its own P-256 signing key. It decodes the
 * base64url key and signature, rejects values of the wrong size and keys on any curve other than
 * secp256r1, then verifies SHA256withECDSA over the canonical payload built from the tenant and
 * bundle. Any exception yields false.
 */
package app.superchat.messaging.server

import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.canonicalDeviceBundleSignaturePayload
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class JcaDeviceBundleVerifier : DeviceBundleVerifier {
    private val expectedParameters: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").apply {
            init(ECGenParameterSpec("secp256r1"))
        }.getParameterSpec(ECParameterSpec::class.java)
    }

    override fun verify(tenantId: String, bundle: DevicePublicBundleDto): Boolean = runCatching {
        if (bundle.signatureAlgorithm != "ecdsa-p256-sha256") return false
        val decoder = Base64.getUrlDecoder()
        val publicKeyBytes = decoder.decode(bundle.deviceSigningPublicKeyBase64Url)
        val signatureBytes = decoder.decode(bundle.bundleSignatureBase64Url)
        // A DER-encoded uncompressed P-256 key is 91 bytes, which falls inside 80..160; the bounds
        // stop oversized input before parsing.
        if (publicKeyBytes.size !in 80..160) return false
        if (signatureBytes.size !in 64..80) return false
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(publicKeyBytes)) as? ECPublicKey
            ?: return false
        // KeyFactory accepts keys on any named curve, so the decoded parameters are compared with
        // secp256r1.
        if (!publicKey.params.matches(expectedParameters)) return false
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initVerify(publicKey)
        signature.update(canonicalDeviceBundleSignaturePayload(tenantId, bundle))
        signature.verify(signatureBytes)
    }.getOrDefault(false)
}
