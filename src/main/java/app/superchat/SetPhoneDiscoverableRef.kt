package app.superchat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The Boolean is passed through as given; true and false both reach setPhoneDiscoverable.
 */
internal class SetPhoneDiscoverableRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SuperchatViewModel::class.java, "setPhoneDiscoverable", "setPhoneDiscoverable(Z)V", 0),
    Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        (receiver as SuperchatViewModel).setPhoneDiscoverable(enabled)
    }
}
