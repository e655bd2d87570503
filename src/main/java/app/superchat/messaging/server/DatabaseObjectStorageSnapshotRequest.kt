/*
 * Carries the pool selection, bucket name and binding digest that the policy checks. toString
 * hides all three.
 */
package app.superchat.messaging.server

internal class DatabaseObjectStorageSnapshotRequest(
    val selection: ProfileCapacityPoolSelection,
    val bucketName: String,
    val authorityBindingDigest: String,
) {
    override fun toString(): String = "DatabaseObjectStorageSnapshotRequest(REDACTED)"
}
