package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one view model; arity 0 and the descriptor must match createAccountDeletionRequest.
 */
internal class CreateAccountDeletionRequestRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "createAccountDeletionRequest", "createAccountDeletionRequest()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).createAccountDeletionRequest()
    }
}
