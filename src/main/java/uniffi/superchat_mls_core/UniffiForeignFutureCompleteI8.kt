/*
 * Declares a JNA callback that receives callback data and a by-value I8 result.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteI8 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureResultI8.UniffiByValue): Unit
}
