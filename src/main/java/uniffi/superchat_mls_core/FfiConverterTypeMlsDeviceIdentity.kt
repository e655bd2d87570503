/*
 * Writes an MlsDeviceIdentity into a RustBuffer as three length-prefixed UTF-8 strings, using
 * FfiConverterString's nested read, write and allocationSize in one fixed order.
 */
package uniffi.superchat_mls_core

import java.nio.ByteBuffer

public object FfiConverterTypeMlsDeviceIdentity: FfiConverterRustBuffer<MlsDeviceIdentity> {
    override fun read(buf: ByteBuffer): MlsDeviceIdentity {
        // Fields are read as tenantId, userId, then deviceId, the order write uses.
        return MlsDeviceIdentity(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * Each string is bounded at 4 plus 3 bytes per UTF-16 unit. For example, tenant-0001 counts as
     * 4 + 33 = 37, so the total is an upper bound and write records the real length.
     */
    override fun allocationSize(value: MlsDeviceIdentity): ULong = (
            FfiConverterString.allocationSize(value.`tenantId`) +
            FfiConverterString.allocationSize(value.`userId`) +
            FfiConverterString.allocationSize(value.`deviceId`)
    )

    override fun write(value: MlsDeviceIdentity, buf: ByteBuffer) {
        FfiConverterString.write(value.`tenantId`, buf)
        FfiConverterString.write(value.`userId`, buf)
        FfiConverterString.write(value.`deviceId`, buf)
    }
}
