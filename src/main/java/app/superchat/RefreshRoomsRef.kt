package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference; invoking it always calls refreshRooms on the bound receiver.
 */
internal class RefreshRoomsRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "refreshRooms", "refreshRooms()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).refreshRooms()
    }
}
