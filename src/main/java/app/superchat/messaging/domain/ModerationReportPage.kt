/*
 * Wraps moderation report summaries in one serializable page object.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ModerationReportPage(
    val reports: List<ModerationReportSummaryDto>,
)
