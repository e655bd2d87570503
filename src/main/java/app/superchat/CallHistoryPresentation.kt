/*
 * Turns call outcomes into call history rows. filteredCallHistory keeps the outcomes that match a
 * CallHistoryFilter and orders calls still in progress ahead of finished ones, newest first within
 * each group. callHistoryPresentation builds one row from an outcome: a Russian title and detail
 * chosen by state and direction, an HH:mm clock and a missed flag. Ended calls show their length
 * through callDurationLabel.
 */
package app.superchat

import app.superchat.messaging.domain.CallDirection
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.CallOutcomeEndReason
import app.superchat.messaging.domain.CallOutcomeState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * missed is true only for incoming unanswered calls, the same rule the Missed filter uses.
 */
internal data class CallHistoryPresentation(
    val title: String,
    val detail: String,
    val clock: String,
    val missed: Boolean,
)

internal fun filteredCallHistory(
    outcomes: List<CallOutcomeDto>,
    filter: CallHistoryFilter,
): List<CallOutcomeDto> =
    outcomes
        .filter { outcome ->
            when (filter) {
                CallHistoryFilter.All -> true
                // An outgoing unanswered call is not missed; it appears under Outgoing and All
                // only.
                CallHistoryFilter.Missed -> outcome.direction == CallDirection.Incoming &&
                    outcome.state == CallOutcomeState.Unanswered
                CallHistoryFilter.Incoming -> outcome.direction == CallDirection.Incoming
                CallHistoryFilter.Outgoing -> outcome.direction == CallDirection.Outgoing
                // An Ended call with any end reason other than Completed is left out of this
                // filter.
                CallHistoryFilter.Completed -> outcome.state == CallOutcomeState.Ended &&
                    outcome.endReason == CallOutcomeEndReason.Completed
            }
        }
        // Calls still in progress come first, then newest first.
        .sortedWith(
            compareBy<CallOutcomeDto> { outcome ->
                outcome.state.isTerminalCallHistoryState()
            }.thenByDescending { outcome -> outcome.createdAtEpochSeconds },
        )

/**
 * The when has no else branch, so it must list every state; false sorts before true, which puts
 * Connected, Ringing and Preparing first.
 */
private fun CallOutcomeState.isTerminalCallHistoryState(): Boolean = when (this) {
    CallOutcomeState.Connected,
    CallOutcomeState.Ringing,
    CallOutcomeState.Preparing,
    -> false
    CallOutcomeState.Ended,
    CallOutcomeState.Declined,
    CallOutcomeState.Unanswered,
    CallOutcomeState.Failed,
    -> true
}

internal fun callHistoryPresentation(
    outcome: CallOutcomeDto,
    zoneId: ZoneId = ZoneId.systemDefault(),
): CallHistoryPresentation {
    val media = when (outcome.media) {
        CallMedia.Audio -> "аудиозвонок"
        CallMedia.Video -> "видеозвонок"
    }
    val incoming = outcome.direction == CallDirection.Incoming
    // Declined, Unanswered and Failed get outcome-specific titles, and the rest are named by
    // direction and media.
    val title = when (outcome.state) {
        CallOutcomeState.Declined -> if (incoming) "Входящий $media отклонён" else "Вызов отклонён"
        CallOutcomeState.Unanswered -> if (incoming) "Пропущенный $media" else "Нет ответа"
        CallOutcomeState.Failed -> "Не удалось соединиться"
        else -> if (incoming) "Входящий $media" else "Исходящий $media"
    }
    val detail = when (outcome.state) {
        CallOutcomeState.Preparing -> "Подготовка звонка"
        CallOutcomeState.Ringing -> if (incoming) "Входящий вызов" else "Звоним…"
        CallOutcomeState.Connected -> "На связи"
        // An ended call with no recorded duration falls back to a generic label.
        CallOutcomeState.Ended -> outcome.durationSeconds
            ?.let(::callDurationLabel)
            ?: "Завершён"
        CallOutcomeState.Declined -> "Отклонён"
        CallOutcomeState.Unanswered -> if (incoming) "Пропущен" else "Нет ответа"
        CallOutcomeState.Failed -> "Ошибка соединения"
    }
    // The timestamp is read as epoch seconds and shown on a 24-hour clock in zoneId, so passing a
    // zone makes the output independent of the device setting.
    val time = Instant.ofEpochSecond(outcome.createdAtEpochSeconds)
        .atZone(zoneId)
        .format(DateTimeFormatter.ofPattern("HH:mm"))
    return CallHistoryPresentation(
        title = title,
        detail = detail,
        clock = time,
        missed = incoming && outcome.state == CallOutcomeState.Unanswered,
    )
}

/**
 * Negative input is clamped to zero. Hours appear only when nonzero: 3725 gives 1:02:05, and 65
 * gives 1:05.
 */
internal fun callDurationLabel(seconds: Long): String {
    val safeSeconds = seconds.coerceAtLeast(0)
    val hours = safeSeconds / 3_600
    val minutes = safeSeconds % 3_600 / 60
    val remainingSeconds = safeSeconds % 60
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, remainingSeconds)
    } else {
        "%d:%02d".format(minutes, remainingSeconds)
    }
}

/**
 * The room's own title while the room is known, else the title the outcome carries.
 */
internal fun androidCallHistoryRoomTitle(roomTitle: String?, displayTitle: String?): String =
    roomTitle?.takeIf(String::isNotBlank) ?: displayTitle?.takeIf(String::isNotBlank) ?: "Звонок"
