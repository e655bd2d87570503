package app.superchat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Room id is handed straight to createAdmissionInvite; no check happens in this reference.
 */
internal class CreateAdmissionInviteRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SuperchatViewModel::class.java, "createAdmissionInvite", "createAdmissionInvite(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(roomId: String) {
        (receiver as SuperchatViewModel).createAdmissionInvite(roomId)
    }
}
