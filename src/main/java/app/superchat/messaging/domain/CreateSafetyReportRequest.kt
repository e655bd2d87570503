package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * A report about a user, or about one message with the ids of the messages around it. The
 * clientReportId makes a retried report idempotent.
 */
@Serializable
data class CreateSafetyReportRequest(
    val category: SafetyReportCategory,
    val targetKind: SafetyReportTargetKind,
    val targetUserId: String,
    val roomId: String? = null,
    val messageId: String? = null,
    val contextMessageIds: List<String> = emptyList(),
    val clientReportId: String? = null,
)
