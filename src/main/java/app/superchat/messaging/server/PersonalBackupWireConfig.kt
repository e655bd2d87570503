/*
 * Holds the limits for personal backup wire data, disabled by default, and throws
 * IllegalArgumentException at construction when any limit falls outside its allowed range.
 */
package app.superchat.messaging.server

data class PersonalBackupWireConfig(
    val enabled: Boolean = false,
    val maximumItems: Int = 10_000,
    val maximumTotalCiphertextBytes: Long = 512L * 1024L * 1024L,
    val maximumManifestBytes: Int = 2 * 1024 * 1024,
) {
    init {
        require(maximumItems in 1..100_000) { "personal_backup_wire_item_limit_invalid" }
        // Ceiling is 4 GiB, so the 512 MiB default passes.
        require(maximumTotalCiphertextBytes in 1L..4L * 1024L * 1024L * 1024L) {
            "personal_backup_wire_total_size_invalid"
        }
        require(maximumManifestBytes in 1..4 * 1024 * 1024) {
            "personal_backup_wire_manifest_size_invalid"
        }
    }
}
