/*
 * Records the binding a purge serves, the namespaces and legacy state it clears, and the
 * generation to use afterwards.
 */
package app.superchat.messaging.server

class ProfileStoragePurgeBarrier(
    val requestedBinding: ProfileResourceBinding,
    val conflictingNamespaces: List<ProfileStorageNamespace>,
    val purgeLegacyUnscopedState: Boolean,
    val nextGeneration: Long
) {
    /**
     * Value equality lets a resumed plan and a purge receipt be matched field by field against the
     * pending barrier.
     */
    override fun equals(other: Any?): Boolean =
        other is ProfileStoragePurgeBarrier &&
            requestedBinding == other.requestedBinding &&
            conflictingNamespaces == other.conflictingNamespaces &&
            purgeLegacyUnscopedState == other.purgeLegacyUnscopedState &&
            nextGeneration == other.nextGeneration

    override fun hashCode(): Int {
        var result = requestedBinding.hashCode()
        result = 31 * result + conflictingNamespaces.hashCode()
        result = 31 * result + purgeLegacyUnscopedState.hashCode()
        result = 31 * result + nextGeneration.hashCode()
        return result
    }
}
