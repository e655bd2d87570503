/*
 * One-argument callback that passes a room id to createAdmissionInvite on the receiver.
 */
package app.superchat

internal class CreateAdmissionInviteRef(private val receiver: Any?) :
    Function1<String, Unit> {
    override fun invoke(roomId: String) {
        (receiver as SuperchatViewModel).createAdmissionInvite(roomId)
    }
}
