package app.superchat.messaging.server

/** Writes profile startup state by compare-and-set. */
interface ProfileStartupStateWritePort {
    /**
     * Compare-and-set, so a writer holding stale expectations cannot overwrite a newer row.
     */
    suspend fun compareAndSet(request: ProfileStartupStateWriteRequest): ProfileStartupStateWriteResult
}
