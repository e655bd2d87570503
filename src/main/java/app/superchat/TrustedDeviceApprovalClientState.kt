/*
 * Holds an immutable, serializable client-side record of trusted-device approvals: one active
 * profile with its authentication epoch, an optional device session, a bounded inbox of pending
 * approval events and a bounded history of completed event ids. Each transition returns a new
 * copy, and the init block re-checks the invariants on that copy, so a rejected transition throws
 * IllegalArgumentException instead of yielding a state. A device session moves through
 * beginDeviceSession, deviceSessionChallenged, deviceSessionPrepared and deviceSessionActivated.
 * An inbox event moves through record, authEventResolved, approvalResolved, prepared and terminal.
 * Repeating a step with identical data is accepted, while different data throws.
 */
package app.superchat

import app.superchat.messaging.domain.TrustedDeviceApprovalChallengeDto
import app.superchat.messaging.domain.TrustedDeviceApprovalPurpose
import app.superchat.messaging.domain.TrustedDeviceAuthEventResolutionDto
import app.superchat.messaging.domain.TrustedDeviceSessionChallengeDto
import app.superchat.messaging.domain.TrustedDeviceSessionTokenDto
import kotlinx.serialization.Serializable

@Serializable
internal data class TrustedDeviceApprovalClientState(
    val activeProfile: TrustedDeviceLocalProfile? = null,
    val activeAuthenticationEpoch: Long? = null,
    val deviceSession: TrustedDeviceLocalSession? = null,
    val pendingItems: List<TrustedDeviceApprovalInboxItem> = emptyList(),
    val completedEventIds: List<String> = emptyList(),
) {
    /**
     * Runs for every construction, including every copy made by the transitions below, so these
     * limits hold for any instance.
     */
    init {
        // Profile and epoch are set or cleared together; a profile with a null epoch, or the
        // reverse, throws.
        require((activeProfile == null) == (activeAuthenticationEpoch == null)) {
            "trusted_device_active_session_incomplete"
        }
        require(activeAuthenticationEpoch == null || activeAuthenticationEpoch > 0L) {
            "trusted_device_auth_epoch_invalid"
        }
        // Because && binds tighter than ||, a non-null session must match the active profile and
        // the active epoch exactly.
        require(deviceSession == null || deviceSession.profile == activeProfile &&
            activeAuthenticationEpoch != null &&
            deviceSession.authenticationEpoch == activeAuthenticationEpoch
        ) {
            "trusted_device_session_profile_mismatch"
        }
        require(pendingItems.size <= MaxPendingEvents) { "trusted_device_auth_inbox_too_large" }
        require(completedEventIds.size <= MaxCompletedEvents) { "trusted_device_auth_history_too_large" }
        // Event ids are unique within the inbox and within the history, and terminal keeps them
        // that way by filtering before appending.
        require(pendingItems.map { it.eventId }.distinct().size == pendingItems.size) {
            "trusted_device_auth_event_duplicate"
        }
        require(completedEventIds.distinct().size == completedEventIds.size) {
            "trusted_device_auth_completion_duplicate"
        }
        // An event is never pending and completed at once; terminal removes it from pending in the
        // same copy that adds it to the history.
        require(pendingItems.none { it.eventId in completedEventIds }) {
            "trusted_device_auth_event_already_completed"
        }
    }

    /**
     * Pending items survive a switch. The device session is kept only if it belongs to the new
     * pair, so switching away and back loses it, and switching to null clears it.
     */
    fun switchProfile(
        profile: TrustedDeviceLocalProfile?,
        authenticationEpoch: Long?,
    ): TrustedDeviceApprovalClientState {
        require((profile == null) == (authenticationEpoch == null)) {
            "trusted_device_active_session_incomplete"
        }
        require(authenticationEpoch == null || authenticationEpoch > 0L) {
            "trusted_device_auth_epoch_invalid"
        }
        return copy(
            activeProfile = profile,
            activeAuthenticationEpoch = authenticationEpoch,
            deviceSession = deviceSession
                ?.takeIf { it.profile == profile && it.authenticationEpoch == authenticationEpoch },
        )
    }

    fun beginDeviceSession(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        requestId: String,
    ): TrustedDeviceApprovalClientState {
        requireActive(profile, authenticationEpoch)
        val candidate = TrustedDeviceLocalSession(profile, authenticationEpoch, requestId)
        // Only requestId is compared, so a repeat call with the same requestId keeps the existing
        // session and any challenge or prepared data it already holds.
        require(deviceSession == null || deviceSession.requestId == candidate.requestId) {
            "trusted_device_session_request_changed"
        }
        return copy(deviceSession = deviceSession ?: candidate)
    }

    fun deviceSessionChallenged(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        challenge: TrustedDeviceSessionChallengeDto,
        nowEpochSeconds: Long,
    ): TrustedDeviceApprovalClientState {
        requireActive(profile, authenticationEpoch)
        // Uses the same exception type that require throws, so callers see one failure type for
        // every rejected step.
        val current = deviceSession ?: throw IllegalArgumentException("trusted_device_session_not_started")
        require(
            challenge.requestId == current.requestId &&
                challenge.deviceId == profile.deviceId
        ) { "trusted_device_session_challenge_binding_invalid" }
        // The pattern accepts exactly 43 characters, the unpadded length for 32 bytes.
        require(Base64Url256.matches(challenge.challengeBase64Url)) {
            "trusted_device_session_challenge_invalid"
        }
        // Strictly greater, so a challenge expiring at the current second counts as expired.
        require(challenge.expiresAtEpochSeconds > nowEpochSeconds) {
            "trusted_device_session_challenge_expired"
        }
        // Replaying the identical challenge is a no-op, but a second, different challenge for the
        // same request is refused.
        require(current.challenge == null || current.challenge == challenge) {
            "trusted_device_session_challenge_changed"
        }
        return copy(deviceSession = current.copy(challenge = challenge))
    }

    fun deviceSessionPrepared(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        prepared: TrustedDevicePreparedSession,
    ): TrustedDeviceApprovalClientState {
        requireActive(profile, authenticationEpoch)
        val current = deviceSession ?: throw IllegalArgumentException("trusted_device_session_not_started")
        // Enforces order: preparation is accepted only after a challenge has been stored.
        require(current.challenge != null) { "trusted_device_session_not_challenged" }
        require(
            prepared.requestId == current.requestId &&
                prepared.deviceId == profile.deviceId
        ) { "trusted_device_session_completion_binding_invalid" }
        require(current.prepared == null || current.prepared == prepared) {
            "trusted_device_session_completion_changed"
        }
        return copy(deviceSession = current.copy(prepared = prepared))
    }

    fun deviceSessionActivated(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        result: TrustedDeviceSessionTokenDto,
        nowEpochSeconds: Long,
    ): TrustedDeviceApprovalClientState {
        requireActive(profile, authenticationEpoch)
        val current = deviceSession ?: throw IllegalArgumentException("trusted_device_session_not_started")
        // Activation needs a prepared session, which in turn needed a challenge, so the three
        // steps cannot be skipped.
        require(current.prepared != null) { "trusted_device_session_not_prepared" }
        require(result.requestId == current.requestId) {
            "trusted_device_session_result_binding_invalid"
        }
        require(result.expiresAtEpochSeconds > nowEpochSeconds) { "trusted_device_session_expired" }
        // A repeated activation must report the same expiry; a refreshed expiry throws and needs
        // clearDeviceSession and a new session.
        require(
            current.activeExpiresAtEpochSeconds == null ||
                current.activeExpiresAtEpochSeconds == result.expiresAtEpochSeconds
        ) { "trusted_device_session_result_changed" }
        return copy(
            deviceSession = current.copy(
                activeExpiresAtEpochSeconds = result.expiresAtEpochSeconds,
            ),
        )
    }

    /**
     * Drops the session in any phase, but only for the active pair.
     */
    fun clearDeviceSession(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
    ): TrustedDeviceApprovalClientState {
        requireActive(profile, authenticationEpoch)
        return copy(deviceSession = null)
    }

    /**
     * Returns the prepared session only after activation and before expiry; with expiry 1000, now
     * 999 returns it and now 1000 returns null.
     */
    fun activeDeviceSession(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        nowEpochSeconds: Long,
    ): TrustedDevicePreparedSession? {
        requireActive(profile, authenticationEpoch)
        val current = deviceSession ?: return null
        return current.prepared?.takeIf {
            current.activeExpiresAtEpochSeconds?.let { expiry -> expiry > nowEpochSeconds } == true
        }
    }

    /**
     * The Boolean reports whether the event was added. Duplicates, already completed ids and a
     * full inbox all return false without throwing, so the result does not say which case applied.
     */
    fun record(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        eventId: String,
    ): Pair<TrustedDeviceApprovalClientState, Boolean> {
        require(ClientResourceId.matches(eventId)) { "trusted_device_auth_event_invalid" }
        // Unlike the session steps, the profile is not checked against the active one; the event
        // is stored with the given pair and later steps are checked against that stored pair.
        require(authenticationEpoch > 0L) { "trusted_device_auth_epoch_invalid" }
        if (eventId in completedEventIds || pendingItems.any { it.eventId == eventId }) {
            return this to false
        }
        // A full inbox drops new events instead of failing.
        if (pendingItems.size == MaxPendingEvents) return this to false
        return copy(
            pendingItems = pendingItems +
                TrustedDeviceApprovalInboxItem(eventId, profile, authenticationEpoch),
        ) to true
    }

    /**
     * The checks in the lambda run only after updateBound has found the event and matched its
     * stored profile and epoch.
     */
    fun authEventResolved(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        reference: TrustedDeviceAuthEventResolutionDto,
        nowEpochSeconds: Long,
    ): TrustedDeviceApprovalClientState = updateBound(profile, authenticationEpoch, reference.eventId) { current ->
        require(ClientResourceId.matches(reference.eventId)) { "trusted_device_auth_event_invalid" }
        require(ClientResourceId.matches(reference.approvalId)) { "trusted_device_approval_id_invalid" }
        // Only login approvals are accepted here and in approvalResolved.
        require(reference.purpose == TrustedDeviceApprovalPurpose.Login) { "trusted_device_approval_purpose_invalid" }
        require(reference.expiresAtEpochSeconds > nowEpochSeconds) { "trusted_device_approval_expired" }
        require(current.approvalReference == null || current.approvalReference == reference) {
            "trusted_device_auth_event_resolution_changed"
        }
        current.copy(approvalReference = reference)
    }

    /**
     * Needs a prior authEventResolved, and the challenge must repeat that reference's approval id,
     * purpose and expiry.
     */
    fun approvalResolved(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        eventId: String,
        challenge: TrustedDeviceApprovalChallengeDto,
        nowEpochSeconds: Long,
    ): TrustedDeviceApprovalClientState = updateBound(profile, authenticationEpoch, eventId) { current ->
        requireNotNull(current.approvalReference) { "trusted_device_auth_event_not_resolved" }
        require(challenge.purpose == TrustedDeviceApprovalPurpose.Login) {
            "trusted_device_approval_purpose_invalid"
        }
        require(challenge.expiresAtEpochSeconds > nowEpochSeconds) { "trusted_device_approval_expired" }
        require(ClientResourceId.matches(challenge.approvalId)) { "trusted_device_approval_id_invalid" }
        require(Base64Url256.matches(challenge.challengeBase64Url)) { "trusted_device_challenge_invalid" }
        // Ties the challenge to the reference stored earlier, so a challenge for another approval,
        // or with a shifted expiry, is refused.
        require(
            challenge.approvalId == current.approvalReference.approvalId &&
                challenge.purpose == current.approvalReference.purpose &&
                challenge.expiresAtEpochSeconds == current.approvalReference.expiresAtEpochSeconds
        ) { "trusted_device_challenge_binding_invalid" }
        require(current.challenge == null || current.challenge == challenge) {
            "trusted_device_resolution_changed"
        }
        current.copy(challenge = challenge)
    }

    /**
     * Needs a resolved challenge, and the action must carry the same profile and approval id.
     */
    fun prepared(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        eventId: String,
        action: TrustedDevicePreparedAction,
    ): TrustedDeviceApprovalClientState = updateBound(profile, authenticationEpoch, eventId) { current ->
        val resolved = requireNotNull(current.challenge) { "trusted_device_approval_not_resolved" }
        require(action.profile == profile && action.approvalId == resolved.approvalId) {
            "trusted_device_action_binding_invalid"
        }
        require(current.preparedAction == null || current.preparedAction == action) {
            "trusted_device_action_changed"
        }
        current.copy(preparedAction = action)
    }

    /**
     * An unknown or already finished event returns the state unchanged, so repeated calls are
     * harmless. A pending event whose stored pair differs throws.
     */
    fun terminal(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        eventId: String,
    ): TrustedDeviceApprovalClientState {
        // singleOrNull cannot see duplicates here because init keeps inbox ids unique.
        val item = pendingItems.singleOrNull { it.eventId == eventId } ?: return this
        require(item.profile == profile) { "trusted_device_profile_mismatch" }
        require(item.authenticationEpoch == authenticationEpoch) {
            "trusted_device_auth_epoch_mismatch"
        }
        // Moves the event to the history, keeping only the most recent entries.
        return copy(
            pendingItems = pendingItems.filterNot { it.eventId == eventId },
            completedEventIds = (completedEventIds.filterNot { it == eventId } + eventId)
                .takeLast(MaxCompletedEvents),
        )
    }

    /**
     * Gives the oldest pending event for the active pair; events stored for other pairs stay
     * queued until that pair is active again.
     */
    fun nextForActiveProfile(): TrustedDeviceApprovalInboxItem? {
        val profile = activeProfile ?: return null
        return pendingItems.firstOrNull {
            it.profile == profile && it.authenticationEpoch == activeAuthenticationEpoch
        }
    }

    /**
     * Finds the event, checks its stored profile and epoch, then replaces it at the same index so
     * inbox order is kept.
     */
    private fun updateBound(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        eventId: String,
        transform: (TrustedDeviceApprovalInboxItem) -> TrustedDeviceApprovalInboxItem,
    ): TrustedDeviceApprovalClientState {
        val index = pendingItems.indexOfFirst { it.eventId == eventId }
        // Unlike terminal, a missing event throws here.
        require(index >= 0) { "trusted_device_auth_event_not_found" }
        val current = pendingItems[index]
        require(current.profile == profile) { "trusted_device_profile_mismatch" }
        require(current.authenticationEpoch == authenticationEpoch) {
            "trusted_device_auth_epoch_mismatch"
        }
        val mutable = pendingItems.toMutableList()
        mutable[index] = transform(current)
        return copy(pendingItems = mutable)
    }

    /**
     * When no profile is active, every call fails, since a non-null profile never equals null.
     */
    private fun requireActive(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
    ) {
        require(activeProfile == profile) { "trusted_device_profile_mismatch" }
        require(activeAuthenticationEpoch == authenticationEpoch) {
            "trusted_device_auth_epoch_mismatch"
        }
    }

    // Not private: the serializer that the state store looks up by type lives on the companion.
    internal companion object {
        // Unpadded base64url encoding of 32 bytes.
        val Base64Url256: Regex = Regex("^[A-Za-z0-9_-]{43}$")
        /**
         * Reaching this count makes record drop new events rather than grow the inbox.
         */
        const val MaxPendingEvents = 32
        /**
         * terminal keeps only this many newest ids; with 128 stored, completing one more drops the
         * oldest.
         */
        const val MaxCompletedEvents = 128
    }
}
