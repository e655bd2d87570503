package app.superchat

import kotlin.jvm.functions.Function0

/**
 * Zero-argument reference; references with equal receiver and signature compare equal.
 */
internal class CloseDevicesRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).closeDevices()
    }
}
