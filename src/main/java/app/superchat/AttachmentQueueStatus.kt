/*
 * Upload states of a queued attachment, each with a Russian display label, serializable through
 * kotlinx.serialization.
 */
package app.superchat

import kotlinx.serialization.Serializable

@Serializable
enum class AttachmentQueueStatus(val label: String) {
    Waiting("Ожидает"),
    Uploading("Передача и проверка"),
    Sending("Подтверждение отправки"),
    Sent("Отправлен"),
    Failed("Ошибка — можно повторить"),
    Paused("Приостановлен"),
}
