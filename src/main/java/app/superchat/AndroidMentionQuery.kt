package app.superchat

/** UTF-16 start of the unresolved mention token currently at end of the input. */
internal data class AndroidMentionQuery(val startUtf16: Int, val query: String)
