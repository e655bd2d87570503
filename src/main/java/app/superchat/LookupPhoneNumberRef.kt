package app.superchat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Phone number text is forwarded exactly as given, without formatting here.
 */
internal class LookupPhoneNumberRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SuperchatViewModel::class.java, "lookupPhoneNumber", "lookupPhoneNumber(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(phoneNumber: String) {
        (receiver as SuperchatViewModel).lookupPhoneNumber(phoneNumber)
    }
}
