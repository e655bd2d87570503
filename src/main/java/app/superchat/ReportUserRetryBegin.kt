/*
 * Begins a safety-report retry attempt in the model's store, scoped to the fence session's tenant
 * and user and keyed by mutation key, and returns its record.
 */
package app.superchat

import app.superchat.messaging.domain.CreateSafetyReportRequest

internal class ReportUserRetryBegin(
    private val model: SuperchatViewModel,
    private val owner: AndroidSafetyReportMutationFence,
    private val mutationKey: String,
    private val request: CreateSafetyReportRequest,
) {
    fun begin(): SafetyReportRetryRecord =
        model.safetyReportRetries.begin(
            SafetyReportRetryScope(owner.session.tenantId, owner.session.userId),
            mutationKey,
            request,
        )
}
