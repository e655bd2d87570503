/*
 * Wraps a snapshot digest so that versions compare by digest alone. A version is built either by
 * hashing the canonical payload of deduplicated events, or from a stored string that must match
 * the digest pattern. A stored string that fails the pattern throws IllegalArgumentException.
 * toString hides the digest.
 */
package app.superchat.messaging.server

class UsageLedgerSnapshotVersion private constructor(private val digest: String) {

    internal fun storageDigest(): String = digest

    override fun equals(other: Any?): Boolean = other is UsageLedgerSnapshotVersion && digest == other.digest

    override fun hashCode(): Int = digest.hashCode()

    override fun toString(): String = "UsageLedgerSnapshotVersion"

    companion object {
        internal fun fromCanonicalEvents(events: List<UsageLedgerEvent>): UsageLedgerSnapshotVersion {
            return UsageLedgerSnapshotVersion(
                SafetyReportPlatformDigest.sha256(events.canonicalSnapshotPayload()),
            )
        }

        internal fun fromStorage(digest: String): UsageLedgerSnapshotVersion {
            require(UsageLedgerSnapshotDigest.matches(digest)) {
                "usage_ledger_snapshot_version_invalid"
            }
            return UsageLedgerSnapshotVersion(digest)
        }
    }
}
