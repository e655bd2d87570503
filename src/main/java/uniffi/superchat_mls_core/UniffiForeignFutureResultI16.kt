/*
 * Holds the outcome a native future reports for a signed 16-bit result: the value and the call
 * status, laid out by JNA as a struct. uniffiSetValue copies another result into this instance in
 * place. UniffiByValue is the form passed by value across the FFI.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Structure

/**
 * The field order must match the native layout: returnValue first, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI16: Structure {
    @JvmField internal var `returnValue`: Short = 0.toShort()
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    /**
     * Every parameter has a default, so the struct can also be created with no arguments and
     * filled in field by field.
     */
    constructor(`returnValue`: Short = 0.toShort(),`callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) {
        this.`returnValue` = `returnValue`
        this.`callStatus` = `callStatus`
    }

    /**
     * Copies into this instance rather than replacing it, so any holder of this struct sees the
     * new result.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultI16) {
        `returnValue` = other.`returnValue`
        // callStatus is assigned by reference, so both structs share one status object.
        `callStatus` = other.`callStatus`
    }

    /**
     * By-value variant. Its defaults are zero and a freshly created status.
     */
    internal class UniffiByValue(
        `returnValue`: Short = 0.toShort(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultI16(`returnValue`,`callStatus`,), Structure.ByValue

}
