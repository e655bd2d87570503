/*
 * Turns messages and reply previews into short Russian preview strings, and decides how a
 * conversation row is decorated from its group, ownership and grouping flags.
 */
package app.superchat

import app.superchat.messaging.domain.AttachmentKind
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.ReplyPreviewDto

fun quoteExcerpt(reply: ReplyPreviewDto, original: MessageDto? = null): String = when {
    reply.deleted -> "Сообщение удалено"
    // The loaded original is used only when its id matches the reply, which lets its attachment or
    // poll summary replace the preview's own text.
    original?.id == reply.messageId -> messageExcerpt(original)
    reply.text.isNotBlank() -> reply.text.trim()
    else -> "Сообщение без текста"
}

/**
 * Branches are checked in order, so deletion outranks text and text outranks attachments; a
 * message with no text and two attachments reads 'Вложения: 2'.
 */
fun messageExcerpt(message: MessageDto): String = when {
    message.deletedAt != null || message.expiredAtEpochSeconds != null -> "Сообщение удалено"
    message.text.isNotBlank() -> message.text.trim()
    message.contentEnvelope != null -> "Защищённое сообщение"
    message.poll != null -> "Опрос: ${message.poll?.question.orEmpty()}"
    message.attachments.size > 1 -> "Вложения: ${message.attachments.size}"
    message.attachments.size == 1 -> {
        val attachment = message.attachments.single()
        when (attachment.kind) {
            AttachmentKind.Image -> "Фотография"
            AttachmentKind.Video -> "Видео"
            AttachmentKind.Audio -> "Аудиосообщение"
            AttachmentKind.Document -> attachment.fileName.ifBlank { "Файл" }
        }
    }
    else -> "Сообщение без текста"
}

fun conversationMessagePresentation(
    isGroup: Boolean,
    own: Boolean,
    groupedWithPrevious: Boolean,
): ConversationMessagePresentation {
    // Only incoming messages in groups get an avatar and author; a message grouped with the
    // previous one reserves the avatar gap instead of drawing it again.
    val incomingGroup = isGroup && !own
    return ConversationMessagePresentation(
        showAvatar = incomingGroup && !groupedWithPrevious,
        reserveAvatarSpace = incomingGroup && groupedWithPrevious,
        showAuthor = incomingGroup && !groupedWithPrevious,
        showDeliveryStatus = own,
    )
}
