/*
 * Declares a JNA callback that receives callback data and a by-value I16 result.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteI16 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureResultI16.UniffiByValue): Unit
}
