/*
 * Unchecked exception whose message is s3_object_inventory_ plus the lowercased reason, e.g.
 * s3_object_inventory_page_mismatch.
 */
package app.superchat.messaging.server

class S3CompatibleObjectInventoryException(
    val reason: S3CompatibleObjectInventoryDenyReason,
) : RuntimeException("s3_object_inventory_${reason.name.lowercase()}")
