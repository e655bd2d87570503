/*
 * Flags that tell a message row which avatar, author and status elements to draw.
 */
package app.superchat

data class ConversationMessagePresentation(
    val showAvatar: Boolean,
    val reserveAvatarSpace: Boolean,
    val showAuthor: Boolean,
    val showDeliveryStatus: Boolean,
)
