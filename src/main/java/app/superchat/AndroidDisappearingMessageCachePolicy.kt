/*
 * Rewrites cached messages and search hits so content of messages in the given expired-id set is
 * no longer shown. Expired messages become emptied tombstones marked deleted. A surviving message
 * that replies to an expired one keeps its content but gets a placeholder reply preview. Search
 * hits for expired ids are dropped outright.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.MessageSearchHitDto
import app.superchat.messaging.domain.ReplyPreviewDto

internal const val AndroidDisappearingReplyTombstone: String = "\u0418\u0441\u0447\u0435\u0437\u043d\u0443\u0432\u0448\u0435\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435"

internal fun sanitizeAndroidMessagesAfterAuthoritativeExpiry(
    messages: List<MessageDto>,
    authoritativeExpiredMessageIds: Set<String>,
): List<MessageDto> = messages.map { message ->
    when {
        // An expiry timestamp alone is enough to tombstone, even outside the set; reply previews
        // are rewritten only by set membership.
        message.id in authoritativeExpiredMessageIds || message.expiredAtEpochSeconds != null ->
            message.toExpiredAndroidCacheTombstone()
        else -> message.replyTo
            ?.takeIf { reference -> reference.messageId in authoritativeExpiredMessageIds }
            ?.let { reference -> message.copy(replyTo = reference.toExpiredReplyPreview()) }
            ?: message
    }
}

internal fun sanitizeAndroidSearchAfterAuthoritativeExpiry(
    hits: List<MessageSearchHitDto>,
    authoritativeExpiredMessageIds: Set<String>,
): List<MessageSearchHitDto> = hits.filterNot { hit -> hit.messageId in authoritativeExpiredMessageIds }

internal fun androidMessageTargetRemainsActionable(
    messageId: String?,
    authoritativeExpiredMessageIds: Set<String>,
): Boolean = messageId != null && messageId !in authoritativeExpiredMessageIds

/**
 * deletedAt keeps any existing value and otherwise falls back to createdAt, so every tombstone
 * reads as deleted.
 */
private fun MessageDto.toExpiredAndroidCacheTombstone(): MessageDto = copy(
    text = "",
    attachments = emptyList(),
    replyTo = null,
    deletedAt = deletedAt ?: createdAt,
    mentions = emptyList(),
    editedAt = null,
    reactions = emptyList(),
)

private fun ReplyPreviewDto.toExpiredReplyPreview(): ReplyPreviewDto = copy(
    authorName = "",
    text = AndroidDisappearingReplyTombstone,
    deleted = true,
)
