/*
 * Parameters for one snapshot read: the bucket, the inventory scope, the tenant object and
 * thumbnail prefixes, the request time and the scan limits.
 */
package app.superchat.messaging.server

class ObjectInventoryProviderRequest(
    val bucketName: String,
    val inventoryScopePrefix: String,
    val objectPrefix: String,
    val thumbnailPrefix: String,
    val requestedAtEpochSeconds: Long,
    val maximumScanDurationSeconds: Long,
    val maximumPages: Int,
    val maximumObservations: Int,
    val maximumTotalBytes: Long,
)
