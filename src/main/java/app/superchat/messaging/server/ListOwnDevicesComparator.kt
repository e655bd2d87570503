/*
 * Orders device registry entries by ascending deviceId, casting both arguments to
 * DeviceRegistryEntryDto before comparing.
 */
package app.superchat.messaging.server

import app.superchat.messaging.DeviceRegistryEntryDto

class ListOwnDevicesComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as DeviceRegistryEntryDto).deviceId, (b as DeviceRegistryEntryDto).deviceId)
}
