package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes no arguments, so it fits any zero-argument callback slot.
 */
internal class RefreshAddressBookRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "refreshAddressBook", "refreshAddressBook()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).refreshAddressBook()
    }
}
