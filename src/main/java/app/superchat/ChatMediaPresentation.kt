/*
 * Computes presentation data for chat media: a de-duplicated list of web links found in visible
 * message text, a file-count label with Russian plural nouns, and how far a zoomed image may be
 * panned. The three functions are independent pure calculations and share no state.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto
import java.net.URI
import kotlin.math.min

fun extractChatMessageLinks(messages: List<MessageDto>): List<ChatMessageLink> {
    // Insertion order keeps links in message order, and keying by canonical URL means the first
    // occurrence of each link wins.
    val linksByCanonicalUrl = LinkedHashMap<String, ChatMessageLink>()
    val linkPattern = Regex("https?://[^\\s<>\\\"']+", RegexOption.IGNORE_CASE)

    for (message in messages) {
        // Deleted or expired messages contribute no links.
        if (message.deletedAt != null || message.expiredAtEpochSeconds != null) continue
        for (match in linkPattern.findAll(message.text)) {
            // Trailing sentence punctuation is stripped, so a link that ends a sentence is not
            // captured together with its period.
            val url = match.value.trimEnd('.', ',', ';', ':', '!', '?', '»', '…')
                .let { candidate ->
                    var value = candidate
                    while (value.endsWith(')') && value.count { it == ')' } > value.count { it == '(' }) {
                        value = value.dropLast(1)
                    }
                    while (value.endsWith(']') && value.count { it == ']' } > value.count { it == '[' }) {
                        value = value.dropLast(1)
                    }
                    value
                }

            // Unparseable text, non-http schemes, blank hosts and URIs with user info are all
            // discarded.
            runCatching { URI(url) }
                .getOrNull()
                ?.takeIf { uri ->
                    uri.scheme?.lowercase() in setOf("http", "https") &&
                        !uri.host.isNullOrBlank() &&
                        uri.userInfo == null
                }
                ?.let {
                    val canonical = "${it.scheme.lowercase()}://${it.host.lowercase()}:${it.port}${it.rawPath ?: ""}?${it.rawQuery ?: ""}#${it.rawFragment ?: ""}"
                    // The stored link keeps the URL as written, not its canonical form.
                    linksByCanonicalUrl.putIfAbsent(
                        canonical,
                        ChatMessageLink(url = url, messageId = message.id, authorName = message.authorName),
                    )
                }
        }
    }

    return linksByCanonicalUrl.values.toList()
}

fun attachmentCountLabel(count: Int): String {
    val safeCount = count.coerceAtLeast(0)
    val noun = when {
        // The 11–14 range is checked before the last-digit rules, so 12 gives 'файлов', 21 gives
        // 'файл' and 23 gives 'файла'; negative counts show as 0.
        safeCount % 100 in 11..14 -> "файлов"
        safeCount % 10 == 1 -> "файл"
        safeCount % 10 in 2..4 -> "файла"
        else -> "файлов"
    }
    return "$safeCount $noun"
}

/**
 * Returns the amount of pixels by which an image can be panned in each
 * direction at the current zoom level. Both values are zero when the image is
 * fully contained inside the viewer.
 */
fun imagePanLimits(
    viewWidth: Float,
    viewHeight: Float,
    imageWidth: Int,
    imageHeight: Int,
    scale: Float,
): ImagePanLimits {
    if (viewWidth <= 0f || viewHeight <= 0f || imageWidth <= 0 || imageHeight <= 0) {
        return ImagePanLimits(0f, 0f)
    }

    // This is the fit-inside factor: a 2000x1000 image in a 1000x1000 view gets 0.5 and is drawn
    // at 1000x500.
    val containScale = min(viewWidth / imageWidth, viewHeight / imageHeight)
    // A non-finite scale falls back to 1, and any other scale is clamped to the range 1..5.
    val safeScale = scale.takeIf { it.isFinite() }?.coerceIn(1f, 5f) ?: 1f
    val scaledWidth = imageWidth * containScale * safeScale
    val scaledHeight = imageHeight * containScale * safeScale
    // Each limit is half the overflow on its axis; in the example above at scale 2 the image is
    // 2000x1000, giving horizontal 500 and vertical 0.
    return ImagePanLimits(
        horizontal = ((scaledWidth - viewWidth) / 2f).coerceAtLeast(0f),
        vertical = ((scaledHeight - viewHeight) / 2f).coerceAtLeast(0f),
    )
}
