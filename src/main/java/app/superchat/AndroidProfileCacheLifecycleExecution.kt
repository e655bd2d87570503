/*
 * Contract for running a lifecycle request as a suspending call that returns its result.
 */
package app.superchat

internal interface AndroidProfileCacheLifecycleExecution {
    suspend fun run(
        request: AndroidProfileCacheLifecycleRequest,
    ): AndroidProfileCacheLifecycleResult
}
