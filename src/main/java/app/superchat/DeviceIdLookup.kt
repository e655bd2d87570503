/*
 * Resolves a per-tenant, per-user device identifier through getOrCreate on an identity store built
 * from the view model's Application.
 */
package app.superchat

import android.app.Application

/** Stable device-identity lookup used by push registration. */
internal class DeviceIdLookup(
    private val model: SuperchatViewModel,
    private val tenantId: String,
    private val userId: String,
) {
    operator fun invoke(): String = AndroidDeviceIdentityStore(model.getApplication<Application>())
        .getOrCreate(tenantId, userId)
}
