/*
 * Serializable record of a filed safety report; roomId and messageId default to null, and status
 * starts as Submitted unless set.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class SafetyReportDto(
    val reportId: String,
    val category: SafetyReportCategory,
    val targetKind: SafetyReportTargetKind,
    val targetUserId: String,
    val roomId: String? = null,
    val messageId: String? = null,
    val status: SafetyReportStatus = SafetyReportStatus.Submitted,
    val createdAt: String,
)
