package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A receiver that is not a SuperchatViewModel fails with ClassCastException on invoke.
 */
internal class ClearPrivacyCenterErrorRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "clearPrivacyCenterError", "clearPrivacyCenterError()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).clearPrivacyCenterError()
    }
}
