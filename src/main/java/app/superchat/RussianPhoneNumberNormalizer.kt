/*
 * One stateless call rejects bad characters or a misplaced plus, keeps the digits, chooses ten
 * national digits by prefix and length, and prepends +7.
 */
package app.superchat

/**
 * Brings a Russian phone number to the +7XXXXXXXXXX form. Spaces, brackets, hyphens and dots are
 * ignored; +7, 7 or 8 before ten digits, or ten digits alone, are accepted. Anything else,
 * including text with letters, gives null.
 */
internal object RussianPhoneNumberNormalizer {
    fun normalize(value: String?): String? {
        val text = value?.trim().orEmpty()
        if (text.isEmpty() || text.any { !it.isDigit() && it !in "+()-. " } || text.lastIndexOf('+') > 0) {
            return null
        }
        val digits = text.filter { it in '0'..'9' }
        val national = when {
            // With a plus, only eleven digits starting with 7 pass: "+7 (900) 123-45-67" gives
            // +79001234567, while "+8 900 123-45-67" gives null.
            text.startsWith("+") -> digits.takeIf { it.length == 11 && it.startsWith("7") }?.drop(1)
            digits.length == 11 && (digits.startsWith("7") || digits.startsWith("8")) -> digits.drop(1)
            digits.length == 10 -> digits
            else -> null
        } ?: return null
        return "+7$national"
    }
}
