/*
 * Deletion counts for five record categories after retention maintenance, each defaulting to zero.
 */
package app.superchat.messaging.server

data class RetentionMaintenanceResult(
    val privacyAuditDeleted: Int = 0,
    val tenantAdminEventsDeleted: Int = 0,
    val admissionRecordsDeleted: Int = 0,
    val contactDiscoveryRecordsDeleted: Int = 0,
    val moderationRecordsDeleted: Int = 0,
)
