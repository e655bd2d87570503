/*
 * Serialises an MlsKeyPackageMutation as three consecutive fields: credential bytes, key-package
 * bytes, then the state snapshot.
 */
package uniffi.superchat_mls_core

import java.nio.ByteBuffer

public object FfiConverterTypeMlsKeyPackageMutation: FfiConverterRustBuffer<MlsKeyPackageMutation> {
    override fun read(buf: ByteBuffer): MlsKeyPackageMutation {
        // Fields are read in the order write puts them. Since both byte arrays share one encoding,
        // swapping the two reads would silently exchange credential and keyPackage.
        return MlsKeyPackageMutation(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterTypeMlsStateSnapshot.read(buf),
        )
    }

    override fun allocationSize(value: MlsKeyPackageMutation): ULong = (
            FfiConverterByteArray.allocationSize(value.`credential`) +
            FfiConverterByteArray.allocationSize(value.`keyPackage`) +
            FfiConverterTypeMlsStateSnapshot.allocationSize(value.`state`)
    )

    override fun write(value: MlsKeyPackageMutation, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`credential`, buf)
        FfiConverterByteArray.write(value.`keyPackage`, buf)
        FfiConverterTypeMlsStateSnapshot.write(value.`state`, buf)
    }
}
