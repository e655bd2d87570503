/*
 * Bundle verifier that returns false for every tenant and bundle.
 */
package app.superchat.messaging.server

import app.superchat.messaging.DevicePublicBundleDto

object RejectingDeviceBundleVerifier : DeviceBundleVerifier {
    override fun verify(tenantId: String, bundle: DevicePublicBundleDto): Boolean = false
}
