/*
 * JNA callback through which native code delivers a poll result.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte): Unit
}
