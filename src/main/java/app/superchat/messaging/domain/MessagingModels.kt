/*
 * Extracts http and https links from message text in order of first appearance, trims trailing
 * punctuation and unmatched closing brackets, drops duplicates and keeps at most 100.
 */
package app.superchat.messaging.domain

fun roomMessageLinks(text: String): List<String> {
    val linkPattern = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)
    return linkPattern.findAll(text)
        .map { match ->
            var candidate = match.value.trimEnd('.', ',', ';', '!')
            val closingPairs = listOf('(' to ')', '[' to ']')
            closingPairs.forEach { (open, close) ->
                // Drop trailing closing brackets that have no matching opening bracket in the link
                while (candidate.endsWith(close) && candidate.count { it == close } > candidate.count { it == open }) {
                    candidate = candidate.dropLast(1)
                }
            }
            candidate
        }
        .distinct()
        .take(100)
        .toList()
}
