package app.superchat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Room id is forwarded as given; this reference adds no checks.
 */
internal class OpenRoomRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SuperchatViewModel::class.java, "openRoom", "openRoom(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(roomId: String) {
        (receiver as SuperchatViewModel).openRoom(roomId)
    }
}
