/*
 * Reports, for one barrier, which of the four ordered purge steps finished.
 */
package app.superchat.messaging.server

data class ProfileStoragePurgeReceipt(
    val barrier: ProfileStoragePurgeBarrier,
    val writersFenced: Boolean,
    val handlesClosed: Boolean,
    val quarantineCompleted: Boolean,
    val purgeCompleted: Boolean
)
