/*
 * Checks poll and reminder input for the Android client and works out what a poll card may show or
 * allow. Poll drafts are trimmed and checked by normalizedAndroidPollDraft, and
 * beginAndroidPollCreation wraps an accepted draft in a creation state. That state keeps its
 * client message id when the same unfinished draft is sent again to the same room.
 * isAndroidPollEffectivelyOpen gates vote toggling, vote checking and androidPollPresentation,
 * which also uses the security mode and the per-poll mutation and error maps. Reminder helpers
 * turn minute offsets into epoch seconds and check them against a one-minute to one-year window.
 */
package app.superchat

import app.superchat.messaging.domain.ConversationSecurityDto
import app.superchat.messaging.domain.PersonalReminderDto
import app.superchat.messaging.domain.PollDto
import app.superchat.messaging.domain.PollIdentityMode
import app.superchat.messaging.domain.PollOptionDto
import app.superchat.messaging.domain.PollStatus

import java.util.Locale

internal const val AndroidPollIdentifiedPrivacyLabel =
    "Именной опрос: в чате видны только общие результаты, но сервер хранит ваш выбор."

internal const val AndroidPollUnsupportedIdentityPrivacyLabel =
    "Этот режим приватности не поддерживается Android-клиентом. Голосование и закрытие отключены."

internal const val AndroidPollOpenLabel = "Опрос открыт"

internal const val AndroidPollClosedLabel = "Опрос завершён"

internal const val AndroidPollUnsupportedIdentityLabel = "Режим опроса не поддерживается"

/**
 * 2,592,000 seconds is 30 days, so together with the 60-second minimum a poll deadline must fall
 * between one minute and 30 days after now.
 */
internal const val AndroidMaximumPollDurationSeconds = 2_592_000L

internal const val AndroidMinimumPollDurationSeconds = 60L

/**
 * 525,600 minutes equals 31,536,000 seconds, the reminder lead maximum below, so any minute count
 * accepted here also passes the upper bound in canCreateAndroidReminder.
 */
internal const val AndroidMaximumReminderLeadMinutes = 525_600

private const val AndroidMaximumReminderLeadSeconds = 31_536_000L

private const val AndroidMinimumReminderLeadSeconds = 60L

internal fun beginAndroidPollCreation(
    previous: AndroidPollCreationState?,
    roomId: String,
    draft: AndroidPollDraft,
    newId: () -> String,
): AndroidPollCreationState? {
    // Returning null while a creation is in flight tells the caller that no second attempt was
    // started.
    if (previous?.inFlight == true) return null
    // The id is reused only for a retry: the earlier attempt is unfinished, in the same room and
    // has an equal draft. A completed attempt or any change in room or draft gets a fresh id from
    // newId.
    val reusable = previous?.takeIf {
        !it.completed &&
            it.roomId == roomId &&
            it.draft == draft
    }
    return AndroidPollCreationState(
        roomId = roomId,
        clientMessageId = reusable?.clientMessageId ?: newId(),
        draft = draft,
    )
}

internal fun normalizedAndroidPollDraft(
    question: String,
    options: List<String>,
    multipleChoice: Boolean = false,
    closesAtEpochSeconds: Long? = null,
    nowEpochSeconds: Long = 0L,
): AndroidPollDraft? {
    val normalizedQuestion = question.trim()
    val normalizedOptions = options.map { it.trim() }
    // The checks run on trimmed text: the question needs 1 to 500 characters, and there must be 2
    // to 10 options of 1 to 200 characters with no ISO control characters. Any failure returns
    // null.
    if (
        normalizedQuestion.isEmpty() ||
        normalizedQuestion.length > 500 ||
        normalizedOptions.size !in 2..10 ||
        normalizedOptions.any { option ->
            option.isEmpty() ||
                option.length > 200 ||
                option.any(Char::isISOControl)
        }
    ) {
        return null
    }
    // Duplicates are matched without regard to case, so "Yes" and "yes" shrink the list and the
    // whole draft is rejected rather than deduplicated.
    val compacted = normalizedOptions
        .distinctBy { it.lowercase(Locale.ROOT) }
    if (compacted.size != normalizedOptions.size) return null
    // Both deadline bounds are inclusive: at now=1000 a deadline of 1060 passes and 1059 fails. A
    // null deadline skips the check, which is how canCreateAndroidPoll avoids the default now of
    // 0.
    if (
        closesAtEpochSeconds != null &&
        (
            closesAtEpochSeconds < nowEpochSeconds + AndroidMinimumPollDurationSeconds ||
                closesAtEpochSeconds > nowEpochSeconds + AndroidMaximumPollDurationSeconds
            )
    ) {
        return null
    }
    return AndroidPollDraft(
        question = normalizedQuestion,
        options = normalizedOptions,
        multipleChoice = multipleChoice,
        closesAtEpochSeconds = closesAtEpochSeconds,
    )
}

internal fun canCreateAndroidPoll(
    securityMode: ConversationSecurityDto,
    question: String,
    options: List<String>,
): Boolean =
    securityMode == ConversationSecurityDto.Standard &&
        normalizedAndroidPollDraft(question, options) != null

/**
 * Only identified polls can count as open. A deadline is exclusive, so at nowEpochSeconds equal to
 * closesAtEpochSeconds the poll is already closed.
 */
internal fun isAndroidPollEffectivelyOpen(
    poll: PollDto,
    nowEpochSeconds: Long,
): Boolean =
    poll.identityMode == PollIdentityMode.Identified &&
        poll.status == PollStatus.Open &&
        (poll.closesAtEpochSeconds?.let { nowEpochSeconds < it } ?: true)

internal fun androidPollVoteSelection(
    poll: PollDto,
    optionId: String,
    nowEpochSeconds: Long,
): List<String>? {
    if (!isAndroidPollEffectivelyOpen(poll, nowEpochSeconds)) return null
    if (poll.options.none { it.optionId == optionId }) return null
    // In a single-choice poll, tapping the option already chosen returns an empty list, which
    // clears the vote. Tapping any other option replaces the choice.
    if (!poll.multipleChoice) {
        return if (poll.options.any { it.optionId == optionId && it.selectedByMe }) {
            emptyList()
        } else {
            listOf(optionId)
        }
    }

    // LinkedHashSet keeps the current picks in option order. add returns false for an option
    // already picked, so that option is removed; otherwise it is appended. For example, picks
    // [a,c] plus a tap on b give [a,c,b], and a tap on a gives [c].
    val selected = LinkedHashSet(
        poll.options.filter(PollOptionDto::selectedByMe).map(PollOptionDto::optionId),
    )
    if (!selected.add(optionId)) selected.remove(optionId)
    return selected.toList()
}

internal fun normalizedAndroidPollVote(
    poll: PollDto,
    requestedOptionIds: List<String>,
    nowEpochSeconds: Long,
): List<String>? {
    if (!isAndroidPollEffectivelyOpen(poll, nowEpochSeconds)) return null
    // Repeated ids or unknown ids are rejected rather than cleaned up. An empty list passes for
    // any open poll.
    if (requestedOptionIds.size != requestedOptionIds.distinct().size) return null
    val validOptionIds = poll.options.mapTo(mutableSetOf(), PollOptionDto::optionId)
    if (requestedOptionIds.any { it !in validOptionIds }) return null
    if (!poll.multipleChoice && requestedOptionIds.size > 1) return null
    return requestedOptionIds
}

internal fun androidPollPresentation(
    poll: PollDto,
    signedInUserId: String?,
    securityMode: ConversationSecurityDto,
    personalState: AndroidPersonalMessagingState,
    nowEpochSeconds: Long,
): AndroidPollPresentation {
    // A pending mutation for this poll turns off both voting and closing and shows the loading
    // state.
    val isVoting = poll.pollId in personalState.pollMutationIds
    val identified = poll.identityMode == PollIdentityMode.Identified
    val open = isAndroidPollEffectivelyOpen(poll, nowEpochSeconds)
    val basicE2ee = securityMode == ConversationSecurityDto.Standard
    return AndroidPollPresentation(
        canVote = basicE2ee && open && !isVoting,
        canClose = basicE2ee && open && !isVoting && signedInUserId == poll.creatorUserId,
        loading = isVoting,
        statusLabel = when {
            // Identity mode is checked before openness, so an unsupported poll never shows as open
            // or closed.
            !identified -> AndroidPollUnsupportedIdentityLabel
            open -> AndroidPollOpenLabel
            else -> AndroidPollClosedLabel
        },
        privacyLabel = if (identified) {
            AndroidPollIdentifiedPrivacyLabel
        } else {
            AndroidPollUnsupportedIdentityPrivacyLabel
        },
        errorMessage = personalState.pollErrors[poll.pollId],
    )
}

/**
 * The result is truncated and clamped: 1 of 3 gives 33, a negative count gives 0, a count above
 * the total gives 100, and zero voters gives 0.
 */
internal fun androidPollPercent(optionVoteCount: Int, totalVoters: Int): Int {
    if (totalVoters <= 0) return 0
    return (optionVoteCount.coerceAtLeast(0) * 100.0 / totalVoters)
        .toInt()
        .coerceIn(0, 100)
}

/**
 * For example, a 400 dp viewport gives 346, and 320 dp clamps up to 280.
 */
internal fun androidPollCardMaxWidthDp(viewportWidthDp: Int): Int {
    // Leaves 54 dp of horizontal inset, clamped to 280..358 dp.
    return (viewportWidthDp - 54).coerceIn(280, 358)
}

internal fun restoredAndroidPersonalMessagingState(
    authoritativeReminders: List<PersonalReminderDto> = emptyList(),
): AndroidPersonalMessagingState {
    return AndroidPersonalMessagingState(authoritativeReminders, false)
}

internal fun canUseAndroidPersonalReminders(
    securityMode: ConversationSecurityDto,
): Boolean = securityMode == ConversationSecurityDto.Standard

/**
 * A refetch applies only if the auth epoch, user and room all still match the values captured for
 * the request. A null current user or room never matches.
 */
internal fun shouldApplyAndroidMessageRefetch(
    expectedAuthenticationEpoch: Long,
    currentAuthenticationEpoch: Long,
    expectedUserId: String,
    currentUserId: String?,
    expectedRoomId: String,
    currentRoomId: String?,
): Boolean =
    expectedAuthenticationEpoch == currentAuthenticationEpoch &&
        expectedUserId == currentUserId &&
        expectedRoomId == currentRoomId

internal fun AndroidPersonalMessagingState.afterReminderLoad(
    reminders: List<PersonalReminderDto>,
): AndroidPersonalMessagingState =
    copy(reminders, true, false, null)

internal fun androidReminderEpochSecondsFromMinutes(
    minutes: Int,
    nowEpochSeconds: Long,
): Long {
    // Out-of-range minutes throw instead of returning null. For example, 30 minutes at now=1000
    // gives 2800.
    if (minutes !in 1..AndroidMaximumReminderLeadMinutes) {
        throw IllegalArgumentException("messaging_reminder_time_invalid")
    }
    return nowEpochSeconds + minutes.toLong() * 60L
}

/**
 * The window is inclusive: at now=1000, times from 1060 through 31,537,000 are accepted.
 */
internal fun canCreateAndroidReminder(
    remindAtEpochSeconds: Long,
    nowEpochSeconds: Long,
): Boolean =
    remindAtEpochSeconds in
        (nowEpochSeconds + AndroidMinimumReminderLeadSeconds)..
        (nowEpochSeconds + AndroidMaximumReminderLeadSeconds)
