package app.superchat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single String request id passed straight to cancelPrivacyRequest.
 */
internal class CancelPrivacyRequestRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SuperchatViewModel::class.java, "cancelPrivacyRequest", "cancelPrivacyRequest(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(requestId: String) {
        (receiver as SuperchatViewModel).cancelPrivacyRequest(requestId)
    }
}
