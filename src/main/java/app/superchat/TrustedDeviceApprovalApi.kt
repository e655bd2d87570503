package app.superchat

import app.superchat.messaging.domain.ApproveTrustedDeviceRequest
import app.superchat.messaging.domain.CompleteTrustedDeviceSessionRequest
import app.superchat.messaging.domain.DenyTrustedDeviceRequest
import app.superchat.messaging.domain.StartTrustedDeviceSessionRequest
import app.superchat.messaging.domain.TrustedDeviceApprovalChallengeDto
import app.superchat.messaging.domain.TrustedDeviceApprovalDto
import app.superchat.messaging.domain.TrustedDeviceAuthEventResolutionDto
import app.superchat.messaging.domain.TrustedDeviceSessionChallengeDto
import app.superchat.messaging.domain.TrustedDeviceSessionTokenDto

/**
 * Each call yields either an authoritative value or TerminalNotFound. Only the session start and
 * completion calls take no TrustedDeviceSessionAuthorization, so they must come before challenge,
 * auth event, approve and deny.
 */
internal interface TrustedDeviceApprovalApi {
    suspend fun startDeviceSession(
        request: StartTrustedDeviceSessionRequest,
    ): TrustedDeviceApiResult<TrustedDeviceSessionChallengeDto>

    suspend fun completeDeviceSession(
        request: CompleteTrustedDeviceSessionRequest,
    ): TrustedDeviceApiResult<TrustedDeviceSessionTokenDto>

    suspend fun resolveChallenge(
        authorization: TrustedDeviceSessionAuthorization,
        approvalId: String,
    ): TrustedDeviceApiResult<TrustedDeviceApprovalChallengeDto>

    suspend fun resolveAuthEvent(
        authorization: TrustedDeviceSessionAuthorization,
        eventId: String,
    ): TrustedDeviceApiResult<TrustedDeviceAuthEventResolutionDto>

    suspend fun approve(
        authorization: TrustedDeviceSessionAuthorization,
        approvalId: String,
        request: ApproveTrustedDeviceRequest,
    ): TrustedDeviceApiResult<TrustedDeviceApprovalDto>

    suspend fun deny(
        authorization: TrustedDeviceSessionAuthorization,
        approvalId: String,
        request: DenyTrustedDeviceRequest,
    ): TrustedDeviceApiResult<TrustedDeviceApprovalDto>
}
