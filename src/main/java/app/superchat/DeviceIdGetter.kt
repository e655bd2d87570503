/*
 * Reads deviceId from a DeviceRegistryEntryDto as a property reference; get casts its receiver, so
 * any other type throws.
 */
package app.superchat

import app.superchat.messaging.DeviceRegistryEntryDto

import kotlin.jvm.internal.PropertyReference1Impl

internal object DeviceIdGetter : PropertyReference1Impl(DeviceRegistryEntryDto::class.java, "deviceId", "getDeviceId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as DeviceRegistryEntryDto).deviceId
    }
}
