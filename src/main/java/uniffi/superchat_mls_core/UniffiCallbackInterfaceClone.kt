/*
 * Declares a JNA callback that takes a handle and returns a Long.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceClone : Callback {
    fun callback(`handle`: Long): Long
}
