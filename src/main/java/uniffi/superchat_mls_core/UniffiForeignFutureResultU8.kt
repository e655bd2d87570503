/*
 * Holds the outcome a native future reports for an unsigned 8-bit result: the value and the call
 * status, in a JNA struct. uniffiSetValue copies another result into this instance in place.
 * UniffiByValue is the form passed by value across the FFI.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Structure

/**
 * The field order must match the native layout: returnValue first, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultU8: Structure {
    /**
     * The unsigned value sits in a signed Byte of the same width. For example, 255 reads back as
     * -1.
     */
    @JvmField internal var `returnValue`: Byte = 0.toByte()
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    constructor(`returnValue`: Byte = 0.toByte(),`callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) {
        this.`returnValue` = `returnValue`
        this.`callStatus` = `callStatus`
    }

    /**
     * Copies into this instance rather than replacing it, so any holder of this struct sees the
     * new result.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultU8) {
        `returnValue` = other.`returnValue`
        // callStatus is assigned by reference, so both structs share one status object.
        `callStatus` = other.`callStatus`
    }

    /**
     * By-value variant. Its defaults are zero and a freshly created status.
     */
    internal class UniffiByValue(
        `returnValue`: Byte = 0.toByte(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultU8(`returnValue`,`callStatus`,), Structure.ByValue

}
