package app.superchat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and a descriptor with one String parameter must match searchStandardMessages exactly.
 */
internal class SearchStandardMessagesRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SuperchatViewModel::class.java, "searchStandardMessages", "searchStandardMessages(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(query: String) {
        (receiver as SuperchatViewModel).searchStandardMessages(query)
    }
}
