/*
 * Serialises an MlsGroupMutation as nothing more than its state snapshot, handing read, size and
 * write to the snapshot converter, so its encoded form is identical to that of an
 * MlsStateSnapshot.
 */
package uniffi.superchat_mls_core

import java.nio.ByteBuffer

public object FfiConverterTypeMlsGroupMutation: FfiConverterRustBuffer<MlsGroupMutation> {
    override fun read(buf: ByteBuffer): MlsGroupMutation {
        return MlsGroupMutation(
            FfiConverterTypeMlsStateSnapshot.read(buf),
        )
    }

    override fun allocationSize(value: MlsGroupMutation): ULong = (
            FfiConverterTypeMlsStateSnapshot.allocationSize(value.`state`)
    )

    override fun write(value: MlsGroupMutation, buf: ByteBuffer) {
        FfiConverterTypeMlsStateSnapshot.write(value.`state`, buf)
    }
}
