/*
 * Records a restore request's manifest and the session fence and generation it targeted.
 */
package app.superchat.messaging.server

data class PersonalBackupRestoreReceipt(
    val requestId: String,
    val manifestId: String,
    val manifestDigest: String,
    val targetSessionFence: OpaquePushSessionFence,
    val targetSessionGeneration: Long,
)
