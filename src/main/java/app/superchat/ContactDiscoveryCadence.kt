/*
 * Decides whether the daily automatic check is due, measured from the later of the last attempt
 * and the last success.
 */
package app.superchat

object ContactDiscoveryCadence {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    const val AutomaticIntervalMillis = 24L * 60L * 60L * 1000L

    fun isAutomaticCheckDue(
        enabled: Boolean,
        disclosureAccepted: Boolean,
        lastAttemptAtEpochMillis: Long?,
        lastSuccessfulCheckAtEpochMillis: Long? = null,
        nowEpochMillis: Long
    ): Boolean {
        if (!(enabled && disclosureAccepted)) return false
        // With neither time recorded, the check is due at once.
        val referenceTimeMillis = listOfNotNull(
            lastAttemptAtEpochMillis,
            lastSuccessfulCheckAtEpochMillis
        ).maxOrNull() ?: return true
        // A clock earlier than the reference time blocks the check instead of triggering it.
        if (nowEpochMillis < referenceTimeMillis) return false
        return nowEpochMillis - referenceTimeMillis >= AutomaticIntervalMillis
    }
}
