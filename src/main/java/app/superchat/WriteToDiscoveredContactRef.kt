package app.superchat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Descriptor names app.superchat.DiscoveredContact, so moving that class requires updating this
 * signature string too.
 */
internal class WriteToDiscoveredContactRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SuperchatViewModel::class.java, "writeToDiscoveredContact", "writeToDiscoveredContact(Lapp/superchat/DiscoveredContact;)V", 0),
    Function1<DiscoveredContact, Unit> {
    override fun invoke(contact: DiscoveredContact) {
        (receiver as SuperchatViewModel).writeToDiscoveredContact(contact)
    }
}
