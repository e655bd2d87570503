package app.superchat

import java.security.SecureRandom
import java.util.Base64
import app.superchat.messaging.domain.ApproveTrustedDeviceRequest
import app.superchat.messaging.domain.CompleteTrustedDeviceSessionRequest
import app.superchat.messaging.domain.DenyTrustedDeviceRequest
import app.superchat.messaging.domain.StartTrustedDeviceSessionRequest
import app.superchat.messaging.domain.TrustedDeviceApprovalStatus
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 32 random bytes encode to 43 URL-safe Base64 characters without padding.
 */
internal fun secureSessionToken(): String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

internal fun String.checkedTrustedDeviceId(): String {
    // One leading letter or digit plus 7 to 127 more characters, giving a length of 8 to 128.
    require(matches(Regex("^[A-Za-z0-9][A-Za-z0-9._-]{7,127}$"))) {
        "trusted_device_resource_id_invalid"
    }
    return this
}

/**
 * Serialises every operation on one mutex and persists each step before the next network call, so
 * a retried call resumes from the last saved step and reuses the request ids, token and signature
 * stored there.
 */
internal class TrustedDeviceApprovalClient(
    private val store: TrustedDeviceApprovalStateStore,
    private val api: TrustedDeviceApprovalApi,
    private val signer: TrustedDeviceApprovalSigner,
    private val sessionSigner: TrustedDeviceSessionSigner,
    private val newActionRequestId: () -> String = { "action-${UUID.randomUUID()}" },
    private val newSessionRequestId: () -> String = { "session-${UUID.randomUUID()}" },
    private val newSessionToken: () -> String = ::secureSessionToken,
) {
    // Each operation loads, changes and saves the whole state; without the lock two concurrent
    // calls could load the same state and one save would overwrite the other.
    private val mutex = Mutex()

    suspend fun activate(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
    ): Unit = mutex.withLock {
        persist(store.load().switchProfile(profile, authenticationEpoch))
    }

    suspend fun deactivate(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
    ): Unit = mutex.withLock {
        val current = store.load()
        // Clears only when both profile and epoch still match, so a late deactivate from an older
        // epoch cannot clear a newer activation.
        if (
            current.activeProfile == profile &&
            current.activeAuthenticationEpoch == authenticationEpoch
        ) {
            persist(current.switchProfile(null, null))
        }
    }

    suspend fun establishDeviceSession(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        nowEpochSeconds: Long,
    ): TrustedDeviceSessionAuthorization? = mutex.withLock {
        var state = requireActive(store.load(), profile, authenticationEpoch)
        state.activeDeviceSession(profile, authenticationEpoch, nowEpochSeconds)?.let {
            return@withLock TrustedDeviceSessionAuthorization.fromPersisted(it)
        }

        val existing = state.deviceSession
        // An unprepared session whose challenge has already run out cannot be completed.
        val expiredChallenge = existing
            ?.takeIf { it.prepared == null }
            ?.challenge
            ?.takeIf { it.expiresAtEpochSeconds <= nowEpochSeconds }
        // A prepared session is kept even if its challenge has expired, so completion is retried
        // with the stored token and signature rather than starting again.
        if (
            existing == null ||
            existing.activeExpiresAtEpochSeconds?.let { it <= nowEpochSeconds } == true ||
            expiredChallenge != null
        ) {
            state = state
                .clearDeviceSession(profile, authenticationEpoch)
                .beginDeviceSession(profile, authenticationEpoch, newSessionRequestId())
            // The new request id is saved before startDeviceSession, so a retry after a lost
            // response sends the same id.
            persist(state)
        }

        val session = requireNotNull(state.deviceSession)
        // Skipped when an earlier attempt already saved a challenge.
        if (session.challenge == null) {
            when (
                val result = api.startDeviceSession(
                    StartTrustedDeviceSessionRequest(session.requestId, profile.deviceId),
                )
            ) {
                is TrustedDeviceApiResult.Authoritative -> {
                    state = state.deviceSessionChallenged(
                        profile,
                        authenticationEpoch,
                        result.value,
                        nowEpochSeconds,
                    )
                    persist(state)
                }
                TrustedDeviceApiResult.TerminalNotFound -> {
                    persist(state.clearDeviceSession(profile, authenticationEpoch))
                    return@withLock null
                }
            }
        }

        val current = requireNotNull(state.deviceSession)
        if (current.prepared == null) {
            val challenge = requireNotNull(current.challenge)
            // Strictly greater: a challenge expiring exactly at now is rejected.
            require(challenge.expiresAtEpochSeconds > nowEpochSeconds) {
                "trusted_device_session_challenge_expired"
            }
            // The token and its signature are saved before completeDeviceSession, so a retry
            // resends them instead of creating new ones.
            val token = newSessionToken()
            val prepared = TrustedDevicePreparedSession(
                requestId = current.requestId,
                deviceId = profile.deviceId,
                sessionToken = token,
                signatureBase64Url = sessionSigner.sign(challenge, token),
            )
            state = state.deviceSessionPrepared(profile, authenticationEpoch, prepared)
            persist(state)
        }

        val prepared = requireNotNull(requireNotNull(state.deviceSession).prepared)
        when (
            val result = api.completeDeviceSession(
                CompleteTrustedDeviceSessionRequest(
                    requestId = prepared.requestId,
                    deviceId = prepared.deviceId,
                    sessionToken = prepared.sessionToken,
                    signatureBase64Url = prepared.signatureBase64Url,
                ),
            )
        ) {
            is TrustedDeviceApiResult.Authoritative -> {
                state = state.deviceSessionActivated(
                    profile,
                    authenticationEpoch,
                    result.value,
                    nowEpochSeconds,
                )
                persist(state)
                // The authorization comes from the stored prepared session, not from the response
                // value.
                TrustedDeviceSessionAuthorization.fromPersisted(prepared)
            }
            TrustedDeviceApiResult.TerminalNotFound -> {
                persist(state.clearDeviceSession(profile, authenticationEpoch))
                null
            }
        }
    }

    suspend fun bindOpaqueEvent(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        eventId: String,
    ): Boolean = mutex.withLock {
        // A duplicate event id returns false without writing the store.
        val (next, inserted) = requireActive(store.load(), profile, authenticationEpoch)
            .record(profile, authenticationEpoch, eventId)
        if (inserted) persist(next)
        inserted
    }

    suspend fun resolve(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        eventId: String,
        nowEpochSeconds: Long,
    ): TrustedDeviceApprovalInboxItem? = mutex.withLock {
        var state = requireActive(store.load(), profile, authenticationEpoch)
        var item = requireBoundItem(state, profile, authenticationEpoch, eventId)
        val session = requireDeviceSession(state, profile, authenticationEpoch, nowEpochSeconds)
        // Each resolution stage is saved on its own, so a retry skips stages that already
        // succeeded.
        if (item.approvalReference == null) {
            when (val result = api.resolveAuthEvent(session, eventId)) {
                is TrustedDeviceApiResult.Authoritative -> {
                    state = state.authEventResolved(
                        profile,
                        authenticationEpoch,
                        result.value,
                        nowEpochSeconds,
                    )
                    persist(state)
                }
                TrustedDeviceApiResult.TerminalNotFound -> {
                    persist(state.terminal(profile, authenticationEpoch, eventId))
                    return@withLock null
                }
            }
        }

        // Re-read, because the item held above predates authEventResolved.
        item = state.pendingItems.single { it.eventId == eventId }
        if (item.challenge == null) {
            when (val result = api.resolveChallenge(session, requireNotNull(item.approvalReference).approvalId)) {
                is TrustedDeviceApiResult.Authoritative -> {
                    state = state.approvalResolved(
                        profile,
                        authenticationEpoch,
                        eventId,
                        result.value,
                        nowEpochSeconds,
                    )
                    persist(state)
                }
                TrustedDeviceApiResult.TerminalNotFound -> {
                    persist(state.terminal(profile, authenticationEpoch, eventId))
                    return@withLock null
                }
            }
        }

        state.pendingItems.single { it.eventId == eventId }
    }

    suspend fun prepareApprove(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        eventId: String,
        nowEpochSeconds: Long,
    ): TrustedDevicePreparedAction = mutex.withLock {
        val state = requireActive(store.load(), profile, authenticationEpoch)
        val item = requireBoundItem(state, profile, authenticationEpoch, eventId)
        // A saved action is returned unchanged, with its action request id and signature, even if
        // the challenge has since expired. Asking for the other action afterwards fails with
        // trusted_device_action_changed.
        item.preparedAction?.let {
            require(it.action == TrustedDevicePreparedActionType.Approve) {
                "trusted_device_action_changed"
            }
            return@withLock it
        }
        val challenge = requireNotNull(item.challenge) {
            "trusted_device_approval_not_resolved"
        }
        require(challenge.expiresAtEpochSeconds > nowEpochSeconds) {
            "trusted_device_approval_expired"
        }
        val action = TrustedDevicePreparedAction(
            profile.tenantId,
            profile.userId,
            profile.deviceId,
            challenge.approvalId,
            newActionRequestId(),
            TrustedDevicePreparedActionType.Approve,
            signer.sign(challenge),
        )
        // Saved before it is returned, so sendPrepared and later calls see the same action request
        // id.
        persist(state.prepared(profile, authenticationEpoch, eventId, action))
        action
    }

    suspend fun prepareDeny(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        eventId: String,
        nowEpochSeconds: Long,
    ): TrustedDevicePreparedAction = mutex.withLock {
        val state = requireActive(store.load(), profile, authenticationEpoch)
        val item = requireBoundItem(state, profile, authenticationEpoch, eventId)
        item.preparedAction?.let {
            require(it.action == TrustedDevicePreparedActionType.Deny) {
                "trusted_device_action_changed"
            }
            return@withLock it
        }
        val challenge = requireNotNull(item.challenge) {
            "trusted_device_approval_not_resolved"
        }
        // Strictly greater: an approval expiring exactly at now is rejected.
        require(challenge.expiresAtEpochSeconds > nowEpochSeconds) {
            "trusted_device_approval_expired"
        }
        // Deny carries no signature. Only the Approve branch of sendPrepared requires one.
        val action = TrustedDevicePreparedAction(
            profile.tenantId,
            profile.userId,
            profile.deviceId,
            challenge.approvalId,
            newActionRequestId(),
            TrustedDevicePreparedActionType.Deny,
        )
        persist(state.prepared(profile, authenticationEpoch, eventId, action))
        action
    }

    suspend fun sendPrepared(
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        eventId: String,
        nowEpochSeconds: Long,
    ): Boolean = mutex.withLock {
        val state = requireActive(store.load(), profile, authenticationEpoch)
        // Uses an existing session only and never establishes one. Call establishDeviceSession
        // first.
        val session = requireDeviceSession(state, profile, authenticationEpoch, nowEpochSeconds)
        val action = checkNotNull(requireBoundItem(state, profile, authenticationEpoch, eventId).preparedAction) {
            "trusted_device_action_not_prepared"
        }
        val result = when (action.action) {
            TrustedDevicePreparedActionType.Approve ->
                api.approve(
                    session,
                    action.approvalId,
                    ApproveTrustedDeviceRequest(
                        actionRequestId = action.actionRequestId,
                        signatureBase64Url = requireNotNull(action.signatureBase64Url),
                    ),
                )
            TrustedDevicePreparedActionType.Deny ->
                api.deny(
                    session,
                    action.approvalId,
                    DenyTrustedDeviceRequest(action.actionRequestId),
                )
        }
        // A non-terminal status throws before the state is changed, so the prepared action stays
        // saved for another send. TerminalNotFound counts as finished.
        when (result) {
            is TrustedDeviceApiResult.Authoritative -> require(result.value.status in setOf(
                TrustedDeviceApprovalStatus.Approved,
                TrustedDeviceApprovalStatus.Denied,
                TrustedDeviceApprovalStatus.Expired,
                TrustedDeviceApprovalStatus.Consumed,
            )) { "trusted_device_action_non_terminal" }
            TrustedDeviceApiResult.TerminalNotFound -> Unit
        }
        persist(state.terminal(profile, authenticationEpoch, eventId))
        // Every failure throws, so this path always returns true.
        true
    }

    // Throws IllegalArgumentException when the stored active profile or epoch differs from the
    // caller's.
    private fun requireActive(
        state: TrustedDeviceApprovalClientState,
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
    ): TrustedDeviceApprovalClientState {
        require(state.activeProfile == profile) { "trusted_device_profile_mismatch" }
        require(state.activeAuthenticationEpoch == authenticationEpoch) {
            "trusted_device_auth_epoch_mismatch"
        }
        return state
    }

    private fun requireBoundItem(
        state: TrustedDeviceApprovalClientState,
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        eventId: String,
    ): TrustedDeviceApprovalInboxItem {
        // Missing and duplicated event ids both give null here and fail with
        // trusted_device_auth_event_not_found.
        val item = checkNotNull(
            state.pendingItems.singleOrNull { it.eventId == eventId },
        ) { "trusted_device_auth_event_not_found" }
        require(item.profile == profile) { "trusted_device_profile_mismatch" }
        require(item.authenticationEpoch == authenticationEpoch) {
            "trusted_device_auth_epoch_mismatch"
        }
        return item
    }

    private fun requireDeviceSession(
        state: TrustedDeviceApprovalClientState,
        profile: TrustedDeviceLocalProfile,
        authenticationEpoch: Long,
        nowEpochSeconds: Long,
    ): TrustedDeviceSessionAuthorization {
        val prepared = checkNotNull(
            state.activeDeviceSession(profile, authenticationEpoch, nowEpochSeconds),
        ) { "trusted_device_session_required" }
        return TrustedDeviceSessionAuthorization.fromPersisted(prepared)
    }

    private fun persist(state: TrustedDeviceApprovalClientState) {
        // A failed save throws, so the lock is released and the changed state is dropped. The next
        // call reloads what the store holds.
        check(store.save(state)) { "trusted_device_state_persist_failed" }
    }
}
