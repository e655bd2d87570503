/*
 * Pure helpers that check, size, format and default a scheduled message's send time, using the
 * constants at the bottom of the file; none of them keep state.
 */
package app.superchat

import app.superchat.messaging.domain.ConversationSecurityDto
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.ranges.coerceAtLeast

/**
 * Accepts only standard-security, non-blank text of at most 10,000 characters, scheduled 60
 * seconds to 30 days ahead, both ends inclusive; with now=1000, the allowed range is
 * 1060..2593000.
 */
internal fun canScheduleAndroidMessage(
    securityMode: ConversationSecurityDto,
    text: String,
    scheduledForEpochSeconds: Long,
    nowEpochSeconds: Long,
): Boolean = securityMode == ConversationSecurityDto.Standard &&
    text.isNotBlank() &&
    text.length <= 10_000 &&
    scheduledForEpochSeconds in nowEpochSeconds + MinimumLeadSeconds..nowEpochSeconds + MaximumLeadSeconds

/**
 * A 180 dp viewport gives 0, not -21.
 */
internal fun androidScheduledComposerTextWidthDp(viewportWidthDp: Int): Int =
    (viewportWidthDp - ComposerFixedWidthDp).coerceAtLeast(0)

internal fun formatScheduledEpochSeconds(
    epochSeconds: Long,
    zoneId: ZoneId = ZoneId.systemDefault(),
): String = DateTimeFormatter
    .ofPattern("dd.MM, HH:mm")
    .format(Instant.ofEpochSecond(epochSeconds).atZone(zoneId))

internal fun suggestedScheduleEpochSeconds(
    nowEpochSeconds: Long,
): Long = nowEpochSeconds + DefaultLeadSeconds

private const val ComposerFixedWidthDp = 201

private const val MinimumLeadSeconds = 60L

private const val MaximumLeadSeconds = 30L * 24L * 60L * 60L

private const val DefaultLeadSeconds = 60L * 60L
