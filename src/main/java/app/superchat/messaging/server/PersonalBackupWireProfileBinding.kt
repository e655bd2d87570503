/*
 * Builds a profile binding by hashing a newline-joined canonical description of a container scope,
 * then pairs that digest with the generation and recovery-epoch counters. The from function checks
 * both counters and computes the digest, while decoded rebuilds a binding from stored values
 * without any check. Equality and hashing cover all three fields, and toString hides them.
 */
package app.superchat.messaging.server

class PersonalBackupWireProfileBinding private constructor(
    internal val digestSha256: String,
    val profileGeneration: Long,
    val recoveryEpoch: Long,
) {
    override fun equals(other: Any?): Boolean =
        other is PersonalBackupWireProfileBinding &&
            digestSha256 == other.digestSha256 &&
            profileGeneration == other.profileGeneration &&
            recoveryEpoch == other.recoveryEpoch

    override fun hashCode(): Int {
        var result = digestSha256.hashCode()
        result = 31 * result + profileGeneration.hashCode()
        result = 31 * result + recoveryEpoch.hashCode()
        return result
    }

    override fun toString(): String = "PersonalBackupWireProfileBinding"

    companion object {
        fun from(
            scope: ProfileContainerScope,
            profileGeneration: Long,
            recoveryEpoch: Long,
        ): PersonalBackupWireProfileBinding {
            // Both counters must be at least 1, so a zero or negative value throws.
            require(profileGeneration > 0L && recoveryEpoch > 0L) {
                "personal_backup_wire_generation_invalid"
            }
            // Capabilities are sorted before joining, so the same set given in any order yields
            // the same digest.
            val canonical = listOf(
                "superchat-personal-backup-profile-v1",
                scope.tenantId,
                scope.principalId,
                scope.spaceId,
                scope.product.name,
                scope.edition.name,
                scope.deploymentId,
                scope.policyRevision.toString(),
                scope.membershipRevision.toString(),
                scope.capabilities.sorted().joinToString(","),
            ).joinToString("\n")
            return PersonalBackupWireProfileBinding(
                digestSha256 = SafetyReportPlatformDigest.sha256(canonical.encodeToByteArray()),
                profileGeneration = profileGeneration,
                recoveryEpoch = recoveryEpoch,
            )
        }

        /**
         * Skips the counter check, so stored values are accepted as they are, including zero.
         */
        internal fun decoded(
            digestSha256: String,
            profileGeneration: Long,
            recoveryEpoch: Long,
        ): PersonalBackupWireProfileBinding = PersonalBackupWireProfileBinding(
            digestSha256 = digestSha256,
            profileGeneration = profileGeneration,
            recoveryEpoch = recoveryEpoch,
        )
    }
}
