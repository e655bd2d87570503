/*
 * Files a safety report against a user in three steps: reserve a client report id on the IO
 * dispatcher, send the report over REST, then record the server's answer against that reservation
 * on the IO dispatcher.
 */
package app.superchat

import app.superchat.messaging.domain.CreateSafetyReportRequest
import app.superchat.messaging.domain.SafetyReportCategory
import app.superchat.messaging.domain.SafetyReportDto
import app.superchat.messaging.domain.SafetyReportTargetKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SuperchatViewModel.reportUserSubmit(
    category: SafetyReportCategory,
    userId: String,
    owner: AndroidSafetyReportMutationFence,
    mutationKey: String,
): SafetyReportDto {
    val draft = CreateSafetyReportRequest(
        category = category,
        targetKind = SafetyReportTargetKind.User,
        targetUserId = userId,
    )
    val reservation = withContext(Dispatchers.IO) {
        reportUserAttempt(owner, mutationKey, draft)
    }
    // The reserved clientReportId is stamped onto the draft so the sent request matches the
    // reservation.
    val report = rest.createSafetyReport(draft.copy(clientReportId = reservation.clientReportId))
    withContext(Dispatchers.IO) {
        reportUserRecord(reservation, report)
    }
    return report
}
