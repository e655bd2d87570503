/*
 * Builds presentation pieces for safety features: the bounded message context for a report, which
 * attachments need confirmation (documents only), the Russian texts of block and unblock dialogs,
 * and a UI message for failed messaging requests.
 */
package app.superchat

import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentKind

fun boundedPriorReportContextMessageIds(
    messageIds: List<String>,
    targetIndex: Int,
    priorLimit: Int = 4
): List<String> {
    // An out-of-range target or a negative limit yields an empty list rather than an exception
    // from subList.
    if (
        targetIndex !in messageIds.indices ||
        priorLimit < 0
    ) return emptyList()
    // Never start before the first loaded message.
    val start = (targetIndex - priorLimit).coerceAtLeast(0)
    // The end index is exclusive, so the target itself is included; for target 2 and limit 4 the
    // start clamps to 0, giving ids 0 to 2, and never more than limit plus one ids.
    return messageIds.subList(start, targetIndex + 1)
}

fun requiresExternalAttachmentConfirmation(attachment: AttachmentDto): Boolean =
    attachment.kind == AttachmentKind.Document

/**
 * The blocked flag is the current state, so an already blocked user gets the unblock wording.
 */
fun blockActionTitle(displayName: String, blocked: Boolean): String =
    "${if (blocked) "Разблокировать" else "Заблокировать"} $displayName?"

fun blockActionExplanation(blocked: Boolean): String =
    if (blocked) {
        "Пользователь снова сможет находить вас и взаимодействовать с вами в доступных чатах."
    } else {
        "Пользователь не сможет находить вас через поиск контактов и начинать новые взаимодействия."
    }

fun blockActionConfirmLabel(blocked: Boolean): String =
    if (blocked) "Разблокировать" else "Заблокировать"

/**
 * Maps stable server error codes to human-readable UI messages. HTTP statuses are used only as
 * a fallback when the server did not provide a known code.
 */
fun androidMessagingFailureMessage(
    statusCode: Int,
    code: String?,
    retryAfterMillis: Long?
): String = when (code) {
    "messaging_forward_request_invalid" ->
        "Не удалось переслать сообщение. Проверьте выбранный чат."
    "messaging_forward_source_unavailable" ->
        "Исходное сообщение удалено или недоступно."
    "messaging_forward_source_changed" ->
        "Исходное сообщение изменилось. Откройте его и повторите пересылку."
    "messaging_forward_disappearing_unsupported" ->
        "Исчезающие сообщения нельзя пересылать."
    "messaging_forward_encrypted_unsupported" ->
        "Пересылка защищённых сообщений недоступна."
    "messaging_forward_poll_unsupported" ->
        "Пересылка опросов пока недоступна."
    "messaging_forward_attachments_required" ->
        "Не удалось подготовить вложения для пересылки. Повторите позже."
    else -> when {
        // A positive retry delay rounds up to whole seconds with a floor of one, so 1500 ms shows
        // 2 seconds; a missing or non-positive delay uses the generic wording.
        statusCode == 429 -> retryAfterMillis?.takeIf { it > 0 }?.let { milliseconds ->
            val seconds = kotlin.math.ceil(milliseconds / 1_000.0).toLong().coerceAtLeast(1)
            "Слишком много запросов. Повторите через $seconds сек."
        } ?: "Слишком много запросов. Повторите немного позже."
        else -> "Сервер вернул ошибку $statusCode${code?.let { ": $it" }.orEmpty()}"
    }
}
