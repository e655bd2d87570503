/*
 * Serialises an MlsPlaintextMutation as plaintext bytes, authenticated-data bytes, then the state
 * snapshot, each field through its own converter in this fixed order.
 */
package uniffi.superchat_mls_core

import java.nio.ByteBuffer

public object FfiConverterTypeMlsPlaintextMutation: FfiConverterRustBuffer<MlsPlaintextMutation> {
    override fun read(buf: ByteBuffer): MlsPlaintextMutation {
        // Both byte arrays have the same encoding, so only their position tells plaintext from
        // authenticatedData, and this order has to match write.
        return MlsPlaintextMutation(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterTypeMlsStateSnapshot.read(buf),
        )
    }

    override fun allocationSize(value: MlsPlaintextMutation): ULong = (
            FfiConverterByteArray.allocationSize(value.`plaintext`) +
            FfiConverterByteArray.allocationSize(value.`authenticatedData`) +
            FfiConverterTypeMlsStateSnapshot.allocationSize(value.`state`)
    )

    override fun write(value: MlsPlaintextMutation, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`plaintext`, buf)
        FfiConverterByteArray.write(value.`authenticatedData`, buf)
        FfiConverterTypeMlsStateSnapshot.write(value.`state`, buf)
    }
}
