package app.superchat

import app.superchat.messaging.domain.SafetyReportCategory
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2: a String and a SafetyReportCategory, forwarded in order to reportMessage on the
 * receiver.
 */
class ReportMessageReference(
    receiver: Any,
) : FunctionReferenceImpl(
        2,
        receiver,
        SuperchatViewModel::class.java,
        "reportMessage",
        "reportMessage(Ljava/lang/String;Lapp/superchat/messaging/domain/SafetyReportCategory;)V",
        0,
    ),
    (String, SafetyReportCategory) -> Unit {
    override fun invoke(
        p0: String,
        p1: SafetyReportCategory,
    ) {
        (receiver as SuperchatViewModel).reportMessage(p0, p1)
    }
}
