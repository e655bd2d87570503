/*
 * Converts MlsException values to and from a single 4-byte Int tag in a buffer, with nothing
 * written after the tag. read maps tags 1 to 11 onto the eleven variants, and write emits the same
 * tag for each variant. allocationSize reports the fixed 4 bytes that write uses. The three tables
 * must stay in step, or a value written here would read back as a different error.
 */
package uniffi.superchat_mls_core

import java.nio.ByteBuffer

public object FfiConverterTypeMlsError: FfiConverterRustBuffer<MlsException> {
    override fun read(buf: ByteBuffer): MlsException {
        
            // A tag outside 1 to 11, such as 0 or 12, reaches the else branch and throws
            // RuntimeException instead of producing an MlsException.
            return when(buf.getInt()) {
            1 -> MlsException.InvalidInput()
            2 -> MlsException.StateNotPersisted()
            3 -> MlsException.RevisionMismatch()
            4 -> MlsException.SnapshotInvalid()
            5 -> MlsException.GroupNotFound()
            6 -> MlsException.GroupAlreadyExists()
            7 -> MlsException.WireMessageInvalid()
            8 -> MlsException.UnexpectedMessageType()
            9 -> MlsException.AuthenticatedDataMismatch()
            10 -> MlsException.CryptoFailure()
            11 -> MlsException.InternalFailure()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    override fun allocationSize(value: MlsException): ULong {
        // Every variant costs 4 bytes, the size of the single Int that write puts.
        return when(value) {
            is MlsException.InvalidInput -> 4UL
            is MlsException.StateNotPersisted -> 4UL
            is MlsException.RevisionMismatch -> 4UL
            is MlsException.SnapshotInvalid -> 4UL
            is MlsException.GroupNotFound -> 4UL
            is MlsException.GroupAlreadyExists -> 4UL
            is MlsException.WireMessageInvalid -> 4UL
            is MlsException.UnexpectedMessageType -> 4UL
            is MlsException.AuthenticatedDataMismatch -> 4UL
            is MlsException.CryptoFailure -> 4UL
            is MlsException.InternalFailure -> 4UL
        }
    }

    override fun write(value: MlsException, buf: ByteBuffer) {
        // Each branch writes the tag that read maps back to the same variant. For example,
        // GroupNotFound writes 5 and read turns 5 back into GroupNotFound. putInt leaves the
        // buffer position just past those 4 bytes.
        when(value) {
            is MlsException.InvalidInput -> {
                buf.putInt(1)
                return
            }
            is MlsException.StateNotPersisted -> {
                buf.putInt(2)
                return
            }
            is MlsException.RevisionMismatch -> {
                buf.putInt(3)
                return
            }
            is MlsException.SnapshotInvalid -> {
                buf.putInt(4)
                return
            }
            is MlsException.GroupNotFound -> {
                buf.putInt(5)
                return
            }
            is MlsException.GroupAlreadyExists -> {
                buf.putInt(6)
                return
            }
            is MlsException.WireMessageInvalid -> {
                buf.putInt(7)
                return
            }
            is MlsException.UnexpectedMessageType -> {
                buf.putInt(8)
                return
            }
            is MlsException.AuthenticatedDataMismatch -> {
                buf.putInt(9)
                return
            }
            is MlsException.CryptoFailure -> {
                buf.putInt(10)
                return
            }
            is MlsException.InternalFailure -> {
                buf.putInt(11)
                return
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

    
}
