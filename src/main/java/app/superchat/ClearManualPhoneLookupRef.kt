package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference bound to one view model; the receiver cast fails otherwise.
 */
internal class ClearManualPhoneLookupRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "clearManualPhoneLookup", "clearManualPhoneLookup()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).clearManualPhoneLookup()
    }
}
