/*
 * Issues and consumes single-use launch-intent proofs kept in private SharedPreferences. issue
 * stores a verified intent under a fresh UUID key with a 90-second expiry and prunes older proofs
 * first. consume reads the proof id and the intent extras and deletes the stored entry. It returns
 * the stored intent only if that intent equals the one rebuilt from the extras and has not
 * expired. Both methods hold one lock, so pruning and consumption never interleave within the
 * process.
 */
package app.superchat

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.util.UUID

// Single-use proofs that a launch intent was issued by this app. Each proof is
// stored under a random id and removed on first consumption.
object AndroidPushIntentProofStore {
    private const val ProofPreferences = "superchat-push-intent-proof-v1"
    private const val ProofKeyPrefix = "proof-v1-"
    /**
     * 90,000 ms is 90 seconds.
     */
    private const val ProofLifetimeMillis = 90_000L
    /**
     * This count includes the proof being issued.
     */
    private const val MaxOutstandingProofs = 32
    private val lock = Any()

    fun issue(
        context: Context,
        verifiedIntent: AndroidVerifiedPushIntent,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): String? = synchronized(lock) {
        val preferences = context.getSharedPreferences(ProofPreferences, Context.MODE_PRIVATE)
        // Keeps drawing UUIDs until one is not already stored.
        val proofId = generateSequence { UUID.randomUUID().toString() }
            .first { preferences.getString(ProofKeyPrefix + it, null) == null }
        val record = AndroidPushIntentProofRecord(
            verifiedIntent = verifiedIntent,
            expiresAtEpochMillis = nowEpochMillis + ProofLifetimeMillis,
        )
        // Non-string or undecodable entries under the prefix are skipped, so they are never
        // pruned. The list is sorted by ascending expiry.
        val records = preferences.all.entries.mapNotNull { (key, value) ->
            if (!key.startsWith(ProofKeyPrefix)) return@mapNotNull null
            decodeRecord(value as? String)?.let { key to it }
        }.sortedBy { it.second.expiresAtEpochMillis }
        val editor = preferences.edit()
        // Drop expired proofs, then keep only the newest live ones so the new proof fits the limit.
        records
            .filter { (_, stored) -> stored.expiresAtEpochMillis <= nowEpochMillis }
            .forEach { editor.remove(it.first) }
        // Every proof has the same lifetime, so the latest expiry means the latest issued. With 40
        // live records, dropLast(31) removes the 9 oldest, leaving 31 plus the new one, which
        // makes 32.
        records
            .filter { (_, stored) -> stored.expiresAtEpochMillis > nowEpochMillis }
            .dropLast(MaxOutstandingProofs - 1)
            .forEach { editor.remove(it.first) }
        editor.putString(ProofKeyPrefix + proofId, encodeRecord(record))
        // commit writes synchronously; if it fails, no proof id is handed out.
        if (!editor.commit()) return@synchronized null
        proofId
    }

    fun consume(
        context: Context,
        intent: Intent?,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): AndroidVerifiedPushIntent? = synchronized(lock) {
        if (intent == null) return@synchronized null
        // Only the lower-case UUID form is accepted, and anything else returns before storage is
        // touched.
        val proofId = intent.getStringExtra("app.superchat.PUSH_INTENT_PROOF")
            ?.takeIf { AndroidPushProofIdPattern.matches(it) }
            ?: return@synchronized null
        // supplied may be null when the extras do not form a valid intent; the stored proof is
        // still removed below.
        val supplied = androidVerifiedPushIntent(
            eventId = intent.getStringExtra(PushEventExtra),
            callAction = intent.getStringExtra(PushCallActionExtra),
            incomingCall = intent.getBooleanExtra(PushIncomingCallExtra, false),
            callTag = intent.getStringExtra("app.superchat.PUSH_CALL_TAG"),
            purpose = intent.getStringExtra("app.superchat.PUSH_INTENT_PURPOSE"),
        )
        val preferences = context.getSharedPreferences(ProofPreferences, Context.MODE_PRIVATE)
        val key = ProofKeyPrefix + proofId
        val stored = decodeRecord(preferences.getString(key, null))
        // The proof is removed before validation so it can never be used twice.
        if (!preferences.edit().remove(key).commit()) return@synchronized null
        // Expiry is strict: at exactly expiresAtEpochMillis the proof is invalid, which matches
        // issue treating that time as expired.
        val valid = stored != null &&
            supplied != null &&
            stored.verifiedIntent == supplied &&
            nowEpochMillis < stored.expiresAtEpochMillis
        if (valid) stored.verifiedIntent else null
    }

    /**
     * Six newline-separated fields: expiry, purpose, event id, call action, call tag, incoming
     * flag. A null action or tag is written as an empty string.
     */
    private fun encodeRecord(record: AndroidPushIntentProofRecord): String = listOf(
        record.expiresAtEpochMillis.toString(),
        record.verifiedIntent.purpose.wireValue,
        record.verifiedIntent.eventId,
        record.verifiedIntent.callAction.orEmpty(),
        record.verifiedIntent.callTag.orEmpty(),
        if (record.verifiedIntent.incomingCall) "1" else "0",
    ).joinToString("\n")

    /**
     * Rejects anything other than exactly six fields, a non-numeric or non-positive expiry, and
     * any fields that androidVerifiedPushIntent refuses.
     */
    private fun decodeRecord(value: String?): AndroidPushIntentProofRecord? {
        if (value == null) return null
        val fields = value.split('\n')
        if (fields.size != 6) return null
        val expiresAtEpochMillis = fields[0].toLongOrNull()?.takeIf { it > 0 } ?: return null
        val verifiedIntent = androidVerifiedPushIntent(
            eventId = fields[2],
            callAction = fields[3].ifEmpty { null },
            incomingCall = fields[5] == "1",
            callTag = fields[4].ifEmpty { null },
            purpose = fields[1],
        ) ?: return null
        return AndroidPushIntentProofRecord(
            verifiedIntent = verifiedIntent,
            expiresAtEpochMillis = expiresAtEpochMillis,
        )
    }
}
