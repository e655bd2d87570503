/*
 * Revokes one device over REST and returns the registry entry sent back.
 */
package app.superchat

import app.superchat.messaging.DeviceRegistryEntryDto

internal suspend fun SuperchatViewModel.revokeDeviceEntry(deviceId: String): DeviceRegistryEntryDto =
        rest.revokeDevice(deviceId)
