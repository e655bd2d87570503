/*
 * Declares a JNA callback that receives callback data and a by-value F64 result.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteF64 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureResultF64.UniffiByValue): Unit
}
