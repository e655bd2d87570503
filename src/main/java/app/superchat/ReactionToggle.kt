package app.superchat

import app.superchat.messaging.domain.MessageDto

internal class ReactionToggle(
    private val message: MessageDto,
    private val onReaction: (String, String, Boolean) -> Unit
) : (String) -> Unit {
    /**
     * A missing reaction entry gives null, which is not true, so the call adds.
     */
    override fun invoke(emoji: String) {
        // Adds the reaction unless the current user already reacted with this emoji
        onReaction(message.id, emoji, message.reactions.firstOrNull { it.emoji == emoji }?.reactedByMe != true)
    }
}
