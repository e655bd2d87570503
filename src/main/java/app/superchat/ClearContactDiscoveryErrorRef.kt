package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls clearContactDiscoveryError, a different method from clearError used by ClearErrorRef.
 */
internal class ClearContactDiscoveryErrorRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "clearContactDiscoveryError", "clearContactDiscoveryError()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).clearContactDiscoveryError()
    }
}
