/*
 * One-argument callback that passes a room id to openRoom on the receiver.
 */
package app.superchat

internal class OpenRoomRef(private val receiver: Any?) :
    Function1<String, Unit> {
    override fun invoke(roomId: String) {
        (receiver as SuperchatViewModel).openRoom(roomId)
    }
}
