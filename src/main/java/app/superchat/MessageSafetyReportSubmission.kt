/*
 * Files a safety report against one message through the model's retry store. An attempt is begun
 * for the session's tenant and user under the mutation key. Its clientReportId is stamped onto the
 * request sent to the server. The attempt is then acknowledged with the returned report id.
 */
package app.superchat

import app.superchat.messaging.domain.CreateSafetyReportRequest
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.SafetyReportCategory
import app.superchat.messaging.domain.SafetyReportDto
import app.superchat.messaging.domain.SafetyReportTargetKind

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MessageSafetyReportSubmission(
    private val category: SafetyReportCategory,
    private val target: MessageDto,
    private val roomId: String,
    private val messageId: String,
    private val context: List<String>,
    private val model: SuperchatViewModel,
    private val owner: AndroidSafetyReportMutationFence,
    private val mutationKey: String,
) {
    suspend fun submit(): SafetyReportDto {
        val request = CreateSafetyReportRequest(
            category,
            SafetyReportTargetKind.Message,
            target.authorId,
            roomId,
            messageId,
            context,
        )
        // Both retry-store calls run on the IO dispatcher, while the REST call between them stays
        // on the caller's context.
        val attempt = withContext(Dispatchers.IO) {
            model.safetyReportRetries.begin(
                SafetyReportRetryScope(owner.session.tenantId, owner.session.userId),
                mutationKey,
                request,
            )
        }
        // If this call throws, acknowledge is never reached and the attempt stays unacknowledged.
        val report = model.rest.createSafetyReport(
            request.copy(clientReportId = attempt.clientReportId),
        )
        withContext(Dispatchers.IO) {
            model.safetyReportRetries.acknowledge(attempt, report.reportId)
        }
        return report
    }
}
