/*
 * Declares a JNA callback that receives a handle and returns nothing.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(`handle`: Long)
}
