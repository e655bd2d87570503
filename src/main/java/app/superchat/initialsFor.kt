package app.superchat

/**
 * The upper-cased first letters of the first two words of a name, for an avatar; "?" when the name
 * has no word.
 */
internal fun initialsFor(name: String): String =
    name.trim()
        .split(Regex("\\s+"))
        .filter(String::isNotEmpty)
        .take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { "?" }
