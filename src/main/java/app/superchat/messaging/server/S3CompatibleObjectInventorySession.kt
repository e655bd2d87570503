/*
 * Yields inventory pages one call at a time; by default, abort just calls close, which does
 * nothing.
 */
package app.superchat.messaging.server

interface S3CompatibleObjectInventorySession {
    suspend fun readNextPage(): S3CompatibleObjectInventoryPage

    fun abort() = close()

    fun close() = Unit
}
