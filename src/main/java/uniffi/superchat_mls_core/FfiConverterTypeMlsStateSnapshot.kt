/*
 * Serialises an MlsStateSnapshot as an 8-byte revision followed by the snapshot bytes. The
 * mutation converters embed it as their last field.
 */
package uniffi.superchat_mls_core

import java.nio.ByteBuffer

public object FfiConverterTypeMlsStateSnapshot: FfiConverterRustBuffer<MlsStateSnapshot> {
    override fun read(buf: ByteBuffer): MlsStateSnapshot {
        return MlsStateSnapshot(
            FfiConverterULong.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    /**
     * The revision always adds 8 bytes, since FfiConverterULong reports a fixed size.
     */
    override fun allocationSize(value: MlsStateSnapshot): ULong = (
            FfiConverterULong.allocationSize(value.`revision`) +
            FfiConverterByteArray.allocationSize(value.`bytes`)
    )

    override fun write(value: MlsStateSnapshot, buf: ByteBuffer) {
        FfiConverterULong.write(value.`revision`, buf)
        FfiConverterByteArray.write(value.`bytes`, buf)
    }
}
