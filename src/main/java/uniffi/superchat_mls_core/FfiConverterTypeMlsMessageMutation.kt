/*
 * Serialises an MlsMessageMutation as the message bytes followed by the state snapshot, and read,
 * allocationSize and write all visit the fields in that order.
 */
package uniffi.superchat_mls_core

import java.nio.ByteBuffer

public object FfiConverterTypeMlsMessageMutation: FfiConverterRustBuffer<MlsMessageMutation> {
    override fun read(buf: ByteBuffer): MlsMessageMutation {
        return MlsMessageMutation(
            FfiConverterByteArray.read(buf),
            FfiConverterTypeMlsStateSnapshot.read(buf),
        )
    }

    /**
     * The size is the sum of each field's own encoded size, matching the bytes write puts.
     */
    override fun allocationSize(value: MlsMessageMutation): ULong = (
            FfiConverterByteArray.allocationSize(value.`message`) +
            FfiConverterTypeMlsStateSnapshot.allocationSize(value.`state`)
    )

    override fun write(value: MlsMessageMutation, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`message`, buf)
        FfiConverterTypeMlsStateSnapshot.write(value.`state`, buf)
    }
}
