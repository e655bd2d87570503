/*
 * Pairs a created safety report with a flag saying whether it was replayed.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.SafetyReportDto

data class SafetyReportCreationResult(
    val report: SafetyReportDto,
    val replayed: Boolean,
)
