/*
 * Writes an MlsCommitMutation into a RustBuffer as commit bytes, welcome bytes and a state
 * snapshot, one after another, using the byte-array and snapshot converters. read, write and
 * allocationSize must keep the same field order. Nothing in the buffer marks a field's end except
 * that field's own encoding.
 */
package uniffi.superchat_mls_core

import java.nio.ByteBuffer

public object FfiConverterTypeMlsCommitMutation: FfiConverterRustBuffer<MlsCommitMutation> {
    override fun read(buf: ByteBuffer): MlsCommitMutation {
        // Fields are read as commit, welcome, then state, the order write uses.
        return MlsCommitMutation(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterTypeMlsStateSnapshot.read(buf),
        )
    }

    /**
     * Each byte array adds 4 plus its length. For example, a 10-byte commit and an empty welcome
     * add 14 + 4 = 18 before the state.
     */
    override fun allocationSize(value: MlsCommitMutation): ULong = (
            FfiConverterByteArray.allocationSize(value.`commit`) +
            FfiConverterByteArray.allocationSize(value.`welcome`) +
            FfiConverterTypeMlsStateSnapshot.allocationSize(value.`state`)
    )

    override fun write(value: MlsCommitMutation, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`commit`, buf)
        FfiConverterByteArray.write(value.`welcome`, buf)
        FfiConverterTypeMlsStateSnapshot.write(value.`state`, buf)
    }
}
