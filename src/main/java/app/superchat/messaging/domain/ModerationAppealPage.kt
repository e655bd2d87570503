/*
 * Serializable wrapper that carries a list of appeal records as one page.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ModerationAppealPage(
    val appeals: List<ModerationAppealDto>,
)
