/*
 * Returns the device registry entries from the server's devices response.
 */
package app.superchat

import app.superchat.messaging.DeviceRegistryEntryDto

internal suspend fun SuperchatViewModel.openDevices(): List<DeviceRegistryEntryDto> = rest.devices().devices
