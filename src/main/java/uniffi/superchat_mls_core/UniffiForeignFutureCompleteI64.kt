/*
 * Declares a JNA callback that receives callback data and a by-value I64 result.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteI64 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureResultI64.UniffiByValue): Unit
}
