package app.superchat

/**
 * A handoff is expired when [startedAtEpochMillis] is zero or unset, lies in the future
 * relative to the given clock, or is five minutes old or older.
 */
data class ExternalOidcHandoffState(
    val channel: ExternalOidcHandoffChannel,
    val startedAtEpochMillis: Long,
    val requestFingerprint: String,
) {
    fun isExpired(nowEpochMillis: Long): Boolean {
        if (startedAtEpochMillis <= 0L) return true
        // A start time later than the given clock counts as expired, not fresh.
        if (nowEpochMillis < startedAtEpochMillis) return true
        // The limit is 300000 ms, and exactly 300000 ms elapsed already counts as expired.
        return nowEpochMillis - startedAtEpochMillis >= 5 * 60 * 1000L
    }
}
