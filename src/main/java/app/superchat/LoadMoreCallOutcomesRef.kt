package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * No paging argument is passed; each invoke is a bare loadMoreCallOutcomes call.
 */
internal class LoadMoreCallOutcomesRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "loadMoreCallOutcomes", "loadMoreCallOutcomes()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).loadMoreCallOutcomes()
    }
}
