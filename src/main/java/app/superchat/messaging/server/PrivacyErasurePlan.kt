/*
 * Bundles pending attachments with a list of export request ids as one immutable value.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.PendingAttachmentDto

data class PrivacyErasurePlan(val attachments: List<PendingAttachmentDto>, val exportRequestIds: List<String>)
