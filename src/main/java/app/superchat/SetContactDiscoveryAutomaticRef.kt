package app.superchat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Descriptor Z is the JVM boolean, matching the Boolean parameter of setContactDiscoveryAutomatic.
 */
internal class SetContactDiscoveryAutomaticRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SuperchatViewModel::class.java, "setContactDiscoveryAutomatic", "setContactDiscoveryAutomatic(Z)V", 0),
    Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        (receiver as SuperchatViewModel).setContactDiscoveryAutomatic(enabled)
    }
}
