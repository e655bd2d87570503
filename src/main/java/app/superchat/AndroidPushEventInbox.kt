/*
 * Stores push launches in private SharedPreferences as two newline-joined string lists, one of
 * pending launches and one of completed storage keys. record validates the event id, folds the
 * launch into the stored state, and emits it on launches only when it was newly persisted. pending
 * reads the list back, and complete moves a launch from pending into the completed set. Every
 * read-modify-write on the preferences holds the same lock, so two deliveries at once cannot load
 * the same state and overwrite each other's write.
 */
package app.superchat

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Push events of this process. A delivery or a notification launch is stored as a pending launch
 * until the view model completes it, and every newly stored launch is announced on [launches]. New
 * registration tokens are announced on [registrationRefreshes].
 */
object AndroidPushEventInbox {
    private const val Preferences = "superchat-push-v2"
    private const val PendingKey = "pending-push-launches-v1"
    private const val CompletedKey = "completed-push-launches-v1"
    /**
     * complete keeps only the 256 most recently completed keys. A launch whose key has aged out of
     * that set is treated as new if it is recorded again.
     */
    private const val MaxCompletedKeys = 256
    private val lock = Any()
    /**
     * There is no replay. A collector sees only launches emitted after it subscribes, and earlier
     * ones must be read through pending. tryEmit never suspends, and it uses the 32 extra slots
     * while collectors lag.
     */
    private val mutableLaunches = MutableSharedFlow<AndroidPushLaunch>(extraBufferCapacity = 32)
    /**
     * replay = 1 hands the newest accepted token to a collector that subscribes after it was
     * published.
     */
    private val mutableRegistrationRefreshes = MutableSharedFlow<String>(replay = 1)

    val launches: SharedFlow<AndroidPushLaunch> = mutableLaunches.asSharedFlow()
    val registrationRefreshes: SharedFlow<String> = mutableRegistrationRefreshes.asSharedFlow()

    /**
     * Malformed identifiers are dropped.
     */
    fun publishRegistrationRefresh(token: String) {
        // tryEmit cannot fail on this flow because replay keeps only the latest value and drops
        // the older one.
        normalizeAndroidPushRegistrationIdentifier(token)?.let(mutableRegistrationRefreshes::tryEmit)
    }

    fun record(context: Context, eventId: String, callAction: String? = null): AndroidPushRecordDisposition {
        // A malformed id is rejected before the lock is taken or the preferences are touched.
        if (!AndroidPushEventIdPattern.matches(eventId)) return AndroidPushRecordDisposition.Invalid
        val launch = AndroidPushLaunch(eventId, callAction)
        val disposition = synchronized(lock) {
            val preferences = preferences(context)
            // Only the disposition half of the returned pair is used here; the state half is
            // discarded.
            recordPushLaunchDurably(load(preferences), launch) { persist(preferences, it) }.second
        }
        // Only a launch that is newly stored is announced, so duplicates that are already pending
        // or already completed emit nothing.
        if (disposition == AndroidPushRecordDisposition.NewlyPersisted) mutableLaunches.tryEmit(launch)
        return disposition
    }

    fun pending(context: Context): List<AndroidPushLaunch> = synchronized(lock) {
        load(preferences(context)).pending
    }

    /**
     * Moves the launch from pending to completed, keeping the newest completed keys only.
     */
    fun complete(context: Context, launch: AndroidPushLaunch): Boolean = synchronized(lock) {
        val preferences = preferences(context)
        val current = load(preferences)
        val key = launch.storageKey()
        // (completedKeys - key + key) moves the key to the end of the set's insertion order, and
        // takeLast then keeps the newest 256. Example: with 256 keys stored, completing a new key
        // drops the oldest one. The launch is removed from pending by key, and the result of
        // commit is what complete returns.
        persist(
            preferences,
            AndroidPushInboxState(
                completedKeys = (current.completedKeys - key + key).toList().takeLast(MaxCompletedKeys).toSet(),
                pending = current.pending.filterNot { it.storageKey() == key },
            ),
        )
    }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(Preferences, Context.MODE_PRIVATE)

    /**
     * Blank lines are skipped in the completed list. Pending lines that decodePushLaunch turns
     * into null are dropped.
     */
    private fun load(preferences: SharedPreferences): AndroidPushInboxState = AndroidPushInboxState(
        completedKeys = preferences.getString(CompletedKey, null).orEmpty().lines().filter(String::isNotEmpty).toSet(),
        pending = preferences.getString(PendingKey, null).orEmpty().lines().mapNotNull(::decodePushLaunch),
    )

    /**
     * commit writes synchronously and returns whether the write succeeded. complete passes that
     * value on to its caller.
     */
    private fun persist(preferences: SharedPreferences, state: AndroidPushInboxState): Boolean =
        preferences.edit()
            .putString(CompletedKey, state.completedKeys.joinToString("\n"))
            .putString(PendingKey, state.pending.joinToString("\n") { it.storageKey() })
            .commit()
}
