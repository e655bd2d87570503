/*
 * Value record pairing a call invitation with its outcome, the recipient user ids, a publication
 * id and kind, and an attempt count.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallOutcomeDto

data class DurableCallOutcomePublication(
    val publicationId: String,
    val kind: CallOutcomePublicationKind,
    val invitation: CallInvitationDto,
    val outcome: CallOutcomeDto,
    val recipientUserIds: Set<String>,
    val attemptCount: Long,
) {
    /**
     * Lists all six fields by name in declaration order; invitation and outcome print through
     * their own toString.
     */
    override fun toString(): String =
        "DurableCallOutcomePublication(" +
            "publicationId=$publicationId, kind=$kind, invitation=$invitation, outcome=$outcome, " +
            "recipientUserIds=$recipientUserIds, attemptCount=$attemptCount)"
}
