/*
 * Validates a send request as a whole. It checks the client message id and the mentions, then,
 * when a content envelope is present, checks that the envelope's mode agrees with the open fields.
 * Any IllegalArgumentException raised inside the try, including those from
 * MentionContractValidation, is rethrown as InvalidMessageContract with the same code, so callers
 * see one error type. On success the request is returned unchanged.
 */
package app.superchat.messaging.domain

import app.superchat.messaging.MessageSecurityModeDto

object MessageContractValidation {
    fun validate(request: SendMessageRequest): SendMessageRequest {
        try {
            require(request.clientMessageId.isNotBlank() && request.clientMessageId.length <= 256) {
                "client_message_id_invalid"
            }
            MentionContractValidation.validate(request.text, request.mentions)
            request.contentEnvelope?.let { envelope ->
                envelope.requireValid()
                when (envelope.mode) {
                    MessageSecurityModeDto.STANDARD -> require(request.text == envelope.plaintext) {
                        "standard_text_mismatch"
                    }

                    // An encrypted message may carry no readable text, attachments, reply target
                    // or mentions outside its envelope.
                    MessageSecurityModeDto.END_TO_END_ENCRYPTED -> {
                        require(request.text.isEmpty()) { "e2ee_plaintext_forbidden" }
                        require(request.attachments.isEmpty()) {
                            "e2ee_open_attachment_metadata_forbidden"
                        }
                        require(request.replyToMessageId == null) {
                            "e2ee_open_reply_metadata_forbidden"
                        }
                        require(request.mentions.isEmpty()) {
                            "e2ee_open_mention_metadata_forbidden"
                        }
                    }
                }
            }
        } catch (error: IllegalArgumentException) {
            throw InvalidMessageContract(error.message ?: "message_contract_invalid")
        }
        return request
    }
}
