package app.superchat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Query is forwarded unchanged; no trimming or debouncing happens in this reference.
 */
internal class SearchDirectoryRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SuperchatViewModel::class.java, "searchDirectory", "searchDirectory(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(query: String) {
        (receiver as SuperchatViewModel).searchDirectory(query)
    }
}
