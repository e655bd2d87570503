package app.superchat

import app.superchat.messaging.domain.DirectoryUserDto
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2: group name first, then members; the descriptor uses the erased java.util.List type.
 */
internal class CreateGroupRef(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, SuperchatViewModel::class.java, "createGroup", "createGroup(Ljava/lang/String;Ljava/util/List;)V", 0),
    Function2<String, List<DirectoryUserDto>, Unit> {
    override fun invoke(name: String, members: List<DirectoryUserDto>) {
        (receiver as SuperchatViewModel).createGroup(name, members)
    }
}
