/*
 * Passes a string and a SafetyReportCategory, in order, to SuperchatViewModel.reportMessage; the
 * receiver is cast to that view model, which throws otherwise.
 */
package app.superchat

import app.superchat.messaging.domain.SafetyReportCategory

class ReportMessageReference(
    private val receiver: Any,
) : (String, SafetyReportCategory) -> Unit {
    override fun invoke(
        p0: String,
        p1: SafetyReportCategory,
    ) {
        (receiver as SuperchatViewModel).reportMessage(p0, p1)
    }
}
