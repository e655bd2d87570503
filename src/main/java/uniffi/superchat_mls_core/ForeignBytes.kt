/*
 * Describes a length-and-pointer pair that JNA lays out as a native struct, used to lend
 * Kotlin-owned bytes to a native call.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Bytes owned by Kotlin and lent to a native call; the field order has to match the native
 * layout.
 */
@Structure.FieldOrder("len", "data")
internal open class ForeignBytes : Structure() {
    /**
     * The length is a signed Int, so one lend holds at most Int.MAX_VALUE bytes.
     */
    @JvmField var len: Int = 0

    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
