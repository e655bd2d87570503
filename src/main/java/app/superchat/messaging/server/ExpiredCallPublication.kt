/*
 * Value record tying a call invitation and its outcome to recipient user ids under one publication
 * id.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallOutcomeDto

data class ExpiredCallPublication(
    val invitation: CallInvitationDto,
    val outcome: CallOutcomeDto,
    val recipientUserIds: Set<String>,
    val publicationId: String,
) {
    /**
     * Names all four fields in declaration order, relying on the nested types' own toString.
     */
    override fun toString(): String =
        "ExpiredCallPublication(invitation=$invitation, outcome=$outcome, " +
            "recipientUserIds=$recipientUserIds, publicationId=$publicationId)"
}
