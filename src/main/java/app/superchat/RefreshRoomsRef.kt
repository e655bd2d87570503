/*
 * Zero-argument callback that forwards to refreshRooms after casting the receiver.
 */
package app.superchat

internal class RefreshRoomsRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).refreshRooms()
    }
}
