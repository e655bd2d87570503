/*
 * Bundles a call invitation and outcome with recipient user ids and an optional publication id.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallOutcomeDto

data class SupersededCallPublication(
    val invitation: CallInvitationDto,
    val outcome: CallOutcomeDto,
    val recipientUserIds: Set<String>,
    val publicationId: String? = null,
)
