/*
 * Holds the outcome a native future reports when its result travels in a RustBuffer: the buffer
 * struct and the call status, laid out by JNA. uniffiSetValue copies another result into this
 * instance in place. UniffiByValue is the form passed by value across the FFI.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Structure

/**
 * The field order must match the native layout: returnValue first, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultRustBuffer: Structure {
    @JvmField internal var `returnValue`: RustBuffer.ByValue = RustBuffer.ByValue()
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    /**
     * Every parameter has a default, so the struct can also be created with no arguments and
     * filled in field by field.
     */
    constructor(`returnValue`: RustBuffer.ByValue = RustBuffer.ByValue(),`callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) {
        this.`returnValue` = `returnValue`
        this.`callStatus` = `callStatus`
    }

    internal fun uniffiSetValue(other: UniffiForeignFutureResultRustBuffer) {
        // returnValue is also assigned by reference, so afterwards both structs refer to the same
        // RustBuffer.ByValue object.
        `returnValue` = other.`returnValue`
        // callStatus is assigned by reference, so both structs share one status object.
        `callStatus` = other.`callStatus`
    }

    /**
     * By-value variant. Its defaults are an empty buffer and a freshly created status.
     */
    internal class UniffiByValue(
        `returnValue`: RustBuffer.ByValue = RustBuffer.ByValue(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultRustBuffer(`returnValue`,`callStatus`,), Structure.ByValue

}
