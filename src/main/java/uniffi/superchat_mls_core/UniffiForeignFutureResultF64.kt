/*
 * Pairs a Double return value with a call status as a JNA structure, with the return value first.
 * uniffiSetValue assigns both fields, so the same status object is shared rather than copied.
 * UniffiByValue is the by-value variant; its defaults are 0.0 and a fresh status per instance.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultF64: Structure {
    @JvmField internal var `returnValue`: Double = 0.0
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    constructor(`returnValue`: Double = 0.0,`callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) {
        this.`returnValue` = `returnValue`
        this.`callStatus` = `callStatus`
    }

    internal fun uniffiSetValue(other: UniffiForeignFutureResultF64) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }

    internal class UniffiByValue(
        `returnValue`: Double = 0.0,
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultF64(`returnValue`,`callStatus`,), Structure.ByValue

}
