/*
 * Declares a JNA callback that receives callback data and a by-value I32 result.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteI32 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureResultI32.UniffiByValue): Unit
}
