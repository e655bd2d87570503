package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference; references with equal receiver and signature compare equal.
 */
internal class CloseDevicesRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "closeDevices", "closeDevices()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).closeDevices()
    }
}
