package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target as OpenDevicesRef; both call openDevices on their bound receiver.
 */
internal class OpenDevicesSecondRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "openDevices", "openDevices()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).openDevices()
    }
}
