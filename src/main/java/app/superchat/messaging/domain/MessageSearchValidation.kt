/*
 * Checks search queries by splitting them into letter-and-digit terms, and throws
 * IllegalArgumentException with one shared error code when a check fails.
 */
package app.superchat.messaging.domain

object MessageSearchValidation {
    fun terms(query: String): List<String> {
        val normalized = query.trim()
        val parsed = Regex("[\\p{L}\\p{N}]+")
            .findAll(normalized)
            .map { it.value }
            .toList()
        // Punctuation-only input gives zero terms and fails, as does nine or more words.
        require(parsed.size in 1..8) { "messaging_search_query_invalid" }
        return parsed
    }

    fun normalize(query: String): String {
        val normalized = query.trim()
        // Length is counted after trimming, so a query of spaces around one letter fails.
        require(normalized.length in 2..100) { "messaging_search_query_invalid" }
        require(normalized.all { !it.isISOControl() }) { "messaging_search_query_invalid" }
        require(terms(normalized).isNotEmpty()) { "messaging_search_query_invalid" }
        return normalized
    }
}
