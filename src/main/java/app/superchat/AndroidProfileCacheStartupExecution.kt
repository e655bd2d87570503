/*
 * Suspending contract that turns a startup request into a startup outcome.
 */
package app.superchat

internal interface AndroidProfileCacheStartupExecution {
    suspend fun run(
        request: AndroidProfileCacheStartupRequest,
    ): AndroidProfileCacheStartupOutcome
}
