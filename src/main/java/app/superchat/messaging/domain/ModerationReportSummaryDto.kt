/*
 * Serializable record pairing a safety report with its reporter, optional reviewer and update
 * time.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * A missing reviewerUserId deserializes as null.
 */
@Serializable
data class ModerationReportSummaryDto(
    val report: SafetyReportDto,
    val reporterUserId: String,
    val reviewerUserId: String? = null,
    val updatedAt: String,
)
