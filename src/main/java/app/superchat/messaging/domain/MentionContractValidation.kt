/*
 * Checks a message's mentions against its text and returns the list unchanged, or throws
 * IllegalArgumentException with a code string at the first failure. Each mention is checked in
 * turn: user id, then range, then order, then the label it covers.
 */
package app.superchat.messaging.domain

object MentionContractValidation {
    const val MaxMentionsPerMessage = 20

    private const val MaxUserIdLength = 128
    private const val MaxMentionUtf16Length = 256

    fun validate(
        text: String,
        mentions: List<MentionDto>,
    ): List<MentionDto> {
        if (mentions.size > MaxMentionsPerMessage) {
            throw IllegalArgumentException("messaging_mentions_too_many")
        }

        // End of the last accepted mention. Each mention must start at or after it, so mentions
        // are sorted and cannot overlap, though they may touch.
        var previousEnd = 0
        mentions.forEachIndexed { index, mention ->
            if (
                mention.userId.isBlank() ||
                mention.userId.length > MaxUserIdLength ||
                mention.userId.any { it.isISOControl() }
            ) {
                throw IllegalArgumentException("messaging_mention_user_id_invalid")
            }
            // The sum is done in Long so that a huge start cannot overflow past the bound. For
            // example, in the text "hi @ann" (length 7), start 3 with length 4 ends at 7 and
            // passes.
            if (
                mention.startUtf16 < 0 ||
                mention.lengthUtf16 < 2 ||
                mention.lengthUtf16 > MaxMentionUtf16Length ||
                mention.startUtf16.toLong() + mention.lengthUtf16.toLong() > text.length
            ) {
                throw IllegalArgumentException("messaging_mention_range_invalid")
            }
            if (index > 0 && mention.startUtf16 < previousEnd) {
                throw IllegalArgumentException("messaging_mention_order_invalid")
            }
            val label = text.substring(
                startIndex = mention.startUtf16,
                endIndex = mention.startUtf16 + mention.lengthUtf16,
            )
            // The covered text must be '@' plus at least one non-blank character on a single line;
            // this is why the minimum length is 2.
            if (!label.startsWith('@') || label.drop(1).isBlank() || label.any { it == '\n' || it == '\r' || it.isISOControl() }) {
                throw IllegalArgumentException("messaging_mention_label_invalid")
            }
            previousEnd = mention.startUtf16 + mention.lengthUtf16
        }
        return mentions
    }
}
