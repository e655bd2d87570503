/*
 * Acknowledges a safety-report retry attempt with the server-issued report id and returns the
 * retry store's Boolean result.
 */
package app.superchat

import app.superchat.messaging.domain.SafetyReportDto

internal class ReportUserAcknowledgement(
    private val model: SuperchatViewModel,
    private val attempt: SafetyReportRetryRecord,
    private val report: SafetyReportDto,
) {
    fun acknowledge(): Boolean =
        model.safetyReportRetries.acknowledge(attempt, report.reportId)
}
