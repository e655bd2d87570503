/*
 * Functional interface returning whether a tenant's device bundle passes; lambdas can implement
 * it.
 */
package app.superchat.messaging.server

import app.superchat.messaging.DevicePublicBundleDto

fun interface DeviceBundleVerifier {
    fun verify(tenantId: String, bundle: DevicePublicBundleDto): Boolean
}
