/*
 * One-argument callback that passes a user id to startAudioCall on the receiver.
 */
package app.superchat

internal class StartAudioCallRef(private val receiver: Any?) :
    Function1<String, Unit> {
    override fun invoke(userId: String) {
        (receiver as SuperchatViewModel).startAudioCall(userId)
    }
}
