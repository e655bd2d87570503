/*
 * Pairs a verified push intent with the epoch-millisecond time its proof expires.
 */
package app.superchat

data class AndroidPushIntentProofRecord(
    val verifiedIntent: AndroidVerifiedPushIntent,
    val expiresAtEpochMillis: Long,
)
