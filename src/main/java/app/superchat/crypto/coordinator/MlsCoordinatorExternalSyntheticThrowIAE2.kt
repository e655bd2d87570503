/*
 * Releases resources of several kinds by checking their runtime type, and shuts down executor
 * services by waiting until they finish. Any type that matches none of the checks throws
 * IllegalArgumentException.
 */
package app.superchat.crypto.coordinator

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

public object MlsCoordinatorExternalSyntheticThrowIAE2 {
    public fun closeResource(resource: Any) {
        // AutoCloseable is checked first, so a resource that implements it is closed even if it
        // also matches a later check.
        if (resource is AutoCloseable) return resource.close()
        if (resource is ExecutorService) return closeExecutor((resource))
        return if (resource is TypedArray) resource.recycle()
        else if (resource is MediaMetadataRetriever) resource.release()
        else if (resource is MediaDrm) resource.release()
        else rejectUnknownResource()
    }

    public fun closeExecutor(executor: ExecutorService) {
        // The shared common pool is never shut down, and an executor that has already terminated
        // needs nothing more.
        if (executor == ForkJoinPool.commonPool() || executor.isTerminated) return
        executor.shutdown()
        var interrupted = false
        var terminated = false
        while (!terminated) {
            try {
                terminated = executor.awaitTermination(1L, TimeUnit.DAYS)
            } catch (_: InterruptedException) {
                if (!interrupted) {
                    // On the first interrupt only, running tasks are cancelled, and the loop keeps
                    // waiting until termination.
                    executor.shutdownNow()
                    interrupted = true
                }
            }
        }
        // The interrupt caught above is restored, so callers still see it.
        if (interrupted) Thread.currentThread().interrupt()
    }

    public fun rejectUnknownResource(): Nothing = throw IllegalArgumentException()
}
