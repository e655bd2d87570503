/*
 * Opens an inventory session for a request; pages are then read from that session.
 */
package app.superchat.messaging.server

interface S3CompatibleObjectInventoryPageSource {
    suspend fun open(request: S3CompatibleObjectInventoryRequest): S3CompatibleObjectInventorySession
}
