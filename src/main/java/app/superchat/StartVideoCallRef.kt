/*
 * One-argument callback that passes a user id to startVideoCall on the receiver.
 */
package app.superchat

internal class StartVideoCallRef(private val receiver: Any?) :
    Function1<String, Unit> {
    override fun invoke(userId: String) {
        (receiver as SuperchatViewModel).startVideoCall(userId)
    }
}
