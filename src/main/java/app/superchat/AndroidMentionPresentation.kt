/*
 * Finds the unresolved @-token at the end of the composer text, suggests members for it, and
 * replaces it with a resolved mention range. Offsets are Kotlin string indices, so they count
 * UTF-16 units. Both suggestion and selection start from activeAndroidMentionQuery and stop once
 * 20 mentions exist. After an edit, retainAndroidMentionsAfterEdit drops ranges whose text
 * changed. normalizeAndroidMentionMessage then trims the text and rebases the offsets.
 */
package app.superchat

import app.superchat.messaging.domain.MemberDto
import app.superchat.messaging.domain.MentionDto
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RoomDto

internal fun activeAndroidMentionQuery(text: String, mentions: List<MentionDto>): AndroidMentionQuery? {
    // A trailing space or an empty text means no token is being typed.
    if (text.isEmpty() || text.last().isWhitespace()) return null
    val start = text.lastIndexOf('@')
    // The '@' must open the text or follow whitespace, so "a@b" gives no query.
    if (start < 0 || (start > 0 && !text[start - 1].isWhitespace())) return null
    val rawToken = text.substring(start)
    if (rawToken.any { character -> character == '\n' || character == '\r' || character.isISOControl() }) {
        return null
    }
    // A resolved mention that already ends exactly at the text end is not a query; otherwise
    // picking a member would re-open it.
    if (mentions.any { mention ->
            mention.startUtf16 == start &&
                mention.startUtf16 + mention.lengthUtf16 == text.length
        }
    ) {
        return null
    }
    return AndroidMentionQuery(start, text.substring(start + 1))
}

internal fun androidMentionSuggestions(
    text: String,
    mentions: List<MentionDto>,
    members: List<MemberDto>,
    signedInUserId: String?,
    limit: Int = 5,
): List<MemberDto> {
    val query = activeAndroidMentionQuery(text, mentions) ?: return emptyList()
    // Matches the cap of 20 that retainExactAndroidMentions applies.
    if (mentions.size >= 20) return emptyList()
    // Suggests named members other than the signed-in user whose display name
    // contains the typed query, at most five.
    return members.asSequence()
        .filter { it.userId != signedInUserId && it.displayName.isNotBlank() }
        .filter { query.query.isEmpty() || it.displayName.contains(query.query, ignoreCase = true) }
        .distinctBy(MemberDto::userId)
        .take(limit.coerceIn(0, 5))
        .toList()
}

internal fun selectAndroidMention(
    text: String,
    mentions: List<MentionDto>,
    member: MemberDto,
): AndroidMentionSelection? {
    val query = activeAndroidMentionQuery(text, mentions) ?: return null
    if (mentions.size >= 20) return null
    val token = "@${member.displayName.trim()}"
    // For example, a blank display name gives "@", which has length 1 and is rejected.
    if (token.length !in 2..256 ||
        token.any { character -> character == '\n' || character == '\r' || character.isISOControl() }
    ) {
        return null
    }
    // For example, "hi @al" with member "Alice" gives "hi @Alice " and a range starting at 3 with
    // length 6; the trailing space ends the token.
    val replacement = token + " "
    val selectedText = text.substring(0, query.startUtf16) + replacement
    val range = MentionDto(
        userId = member.userId,
        startUtf16 = query.startUtf16,
        lengthUtf16 = token.length,
    )
    return AndroidMentionSelection(
        text = selectedText,
        mentions = (mentions + range).sortedBy { it.startUtf16 },
    )
}

/** Keeps only mentions whose range in [text] is an `@name` token without line breaks, sorted by start. */
internal fun retainExactAndroidMentions(
    text: String,
    mentions: List<MentionDto>,
): List<MentionDto> = mentions
    .mapNotNull { mention ->
        val end = mention.startUtf16.toLong() + mention.lengthUtf16
        // The end is summed as Long so a huge length cannot overflow into a valid-looking index.
        if (mention.startUtf16 < 0 || mention.lengthUtf16 < 2 || end > text.length) return@mapNotNull null
        val raw = text.substring(mention.startUtf16, end.toInt())
        if (!raw.startsWith('@') || raw.drop(1).isBlank() ||
            raw.any { character -> character == '\n' || character == '\r' || character.isISOControl() }
        ) {
            return@mapNotNull null
        }
        mention
    }
    .sortedBy { it.startUtf16 }
    .take(20)

/**
 * Keeps only the mentions that are exact in [nextText] and whose range
 * covers the same text in [previousText].
 */
internal fun retainAndroidMentionsAfterEdit(
    previousText: String,
    nextText: String,
    mentions: List<MentionDto>,
): List<MentionDto> = retainExactAndroidMentions(nextText, mentions).filter { mention ->
    val end = mention.startUtf16 + mention.lengthUtf16
    // Requiring end within previousText keeps the substring in bounds when the text grew.
    end <= previousText.length &&
        previousText.substring(mention.startUtf16, end) ==
        nextText.substring(mention.startUtf16, end)
}

/**
 * Trims surrounding whitespace and shifts mention offsets to match, dropping
 * mentions outside the trimmed text. Returns null for blank text.
 */
internal fun normalizeAndroidMentionMessage(
    text: String,
    mentions: List<MentionDto>,
): AndroidMentionSelection? {
    val start = text.indexOfFirst { !it.isWhitespace() }
    if (start < 0) return null
    // For example, "  @Bo hi " gives start 2 and endExclusive 8, so a mention at 2 moves to 0.
    val endExclusive = text.indexOfLast { !it.isWhitespace() } + 1
    val body = text.substring(start, endExclusive)
    // Ranges are checked against the untrimmed text before shifting, because their offsets still
    // refer to it.
    val shifted = retainExactAndroidMentions(text, mentions).mapNotNull { mention ->
        val end = mention.startUtf16 + mention.lengthUtf16
        mention.copy(startUtf16 = mention.startUtf16 - start)
            .takeIf { mention.startUtf16 >= start && end <= endExclusive }
    }
    return AndroidMentionSelection(body, shifted)
}

/** Matches by the mentioned user id only. */
internal fun MessageDto.mentionsUser(userId: String?): Boolean =
    userId != null && mentions.any { it.userId == userId }

internal fun RoomDto.hasUnreadMentionFor(userId: String?): Boolean =
    userId != null && unreadMentionCount > 0
