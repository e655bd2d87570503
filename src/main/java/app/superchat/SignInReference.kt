package app.superchat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to signIn; arity 1 must match the one String parameter.
 */
class SignInReference(
    receiver: Any,
) : FunctionReferenceImpl(
        1,
        receiver,
        SuperchatViewModel::class.java,
        "signIn",
        "signIn(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as SuperchatViewModel).signIn(p0)
    }
}
