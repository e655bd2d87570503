/*
 * Serializable request reporting a call's outcome state; the end reason may be omitted and
 * defaults to null.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ReportCallOutcomeRequest(
    val state: CallOutcomeState,
    val endReason: CallOutcomeEndReason? = null,
)
