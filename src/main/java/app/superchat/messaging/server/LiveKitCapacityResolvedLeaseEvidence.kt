/*
 * Holds a resolved lease together with its participant, reservation digest and state version
 * token, keeping all four private. Callers compare two pieces of evidence with sameResolutionAs,
 * or reach the lease through visitParticipantTransition, and toString never reveals the contents.
 */
package app.superchat.messaging.server

/**
 * Evidence of a resolved lease bound to one participant. The lease binding and
 * state version are only handed out through visitParticipantTransition, and
 * only when participant and reservation digest match.
 */
class LiveKitCapacityResolvedLeaseEvidence(
    private val participant: LiveKitVerifiedParticipantCapacityBinding,
    private val reservationDigest: LiveKitCapacityReservationDigest,
    private val lease: LiveKitCapacityLease,
    private val stateVersionToken: LiveKitCapacityStateVersionToken,
) {

    /**
     * True only when the participant and the digest are equal and the lease and the token pass
     * their own matchesResolved and sameVersionAs checks.
     */
    internal fun sameResolutionAs(
        other: LiveKitCapacityResolvedLeaseEvidence,
    ): Boolean =
        participant == other.participant &&
            reservationDigest == other.reservationDigest &&
            lease.matchesResolved(other.lease) &&
            stateVersionToken.sameVersionAs(other.stateVersionToken)

    suspend fun <T> visitParticipantTransition(
        tenantId: String,
        spaceId: String,
        participantId: String,
        expectedReservationDigest: LiveKitCapacityReservationDigest,
        visitor: suspend (
            binding: LiveKitCapacityBinding,
            stateVersion: Long,
        ) -> T,
    ): T? =
        if (
            participant.tenantId == tenantId &&
            participant.spaceId == spaceId &&
            participant.participantId == participantId &&
            reservationDigest == expectedReservationDigest
        ) {
            visitor(
                lease.binding,
                stateVersionToken.valueForParticipantTransition(),
            )
        } else {
            // On any mismatch the visitor never runs; with a nullable T, a null result cannot tell
            // the two cases apart.
            null
        }

    override fun toString() = "LiveKitCapacityResolvedLeaseEvidence(REDACTED)"
}
