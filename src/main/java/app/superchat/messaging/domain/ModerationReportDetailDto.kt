/*
 * Bundles one moderation report's summary with its reporter comment and evidence.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Defaults let serialized input omit the comment and evidence.
 */
@Serializable
data class ModerationReportDetailDto(
    val summary: ModerationReportSummaryDto,
    val reporterComment: String? = null,
    val evidence: List<ModerationEvidenceDto> = emptyList(),
)
