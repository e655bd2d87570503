/*
 * Decides each step of a QR device link while holding only its config. start creates a record and
 * its QR payload. approve moves a PendingApproval record to Approved against a trusted-device
 * proof, and consume moves it on to Consumed against a target-key proof. revoke ends a pending or
 * approved link. Callers pass back the stored record with the revision they read and store the
 * returned copy, whose revision each applied step raises by one.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.TrustedDeviceApprovalPurpose
import app.superchat.messaging.domain.TrustedDeviceApprovalStatus

internal class QrDeviceLinkPolicy(
    private val config: QrDeviceLinkPolicyConfig = QrDeviceLinkPolicyConfig(),
) {
    /**
     * Returns the record to store, the payload to render and a Created audit entry; any failed
     * check yields Denied.
     */
    fun start(
        context: PrincipalAccessContext?,
        scope: ProfileContainerScope?,
        authority: QrDeviceLinkStartAuthority,
        linkId: String,
        challenge: String,
        targetEphemeralPublicKey: QrDeviceEphemeralPublicKey,
        nowEpochSeconds: Long,
    ): QrDeviceLinkStartDecision {
        // Null maps to Disabled rather than Denied.
        val flagIsVisible = enabledFor(context)
        return when {
            flagIsVisible == null -> QrDeviceLinkStartDecision.Disabled
            // A missing context makes enabledFor return false, so it lands here as Denied.
            !flagIsVisible || context == null || scope == null ||
                !scope.matchesQrAuthority(context) ->
                QrDeviceLinkStartDecision.Denied
            authority.purpose != QrDeviceLinkAdmissionPurpose.ExistingAccountPhoneLogin ->
                QrDeviceLinkStartDecision.Denied
            QrLinkOpaqueId.matches(linkId).not() ->
                QrDeviceLinkStartDecision.Denied
            // Rejects a negative clock and any time where adding the lifetime would overflow; with
            // lifetime 120, a now of Long.MAX_VALUE - 100 is denied.
            QrLinkOpaqueId.matches(challenge).not() ||
                nowEpochSeconds < 0L ||
                nowEpochSeconds > Long.MAX_VALUE - config.lifetimeSeconds ->
                QrDeviceLinkStartDecision.Denied
            else -> {
                // Expiry is creation plus lifetime, e.g. now 1000 with lifetime 120 gives 1120;
                // status and revision are left to the record's defaults.
                val record = QrDeviceLinkRecord(
                    linkId = linkId,
                    challenge = challenge,
                    scope = scope,
                    targetSessionFence = authority.targetSessionFence,
                    targetSessionGeneration = authority.targetSessionGeneration,
                    targetEphemeralPublicKey = targetEphemeralPublicKey,
                    createdAtEpochSeconds = nowEpochSeconds,
                    expiresAtEpochSeconds = nowEpochSeconds + config.lifetimeSeconds,
                )
                QrDeviceLinkStartDecision.Ready(
                    record = record,
                    payload = QrDeviceLinkPayload(
                        linkId = linkId,
                        challenge = challenge,
                        targetEphemeralPublicKey = targetEphemeralPublicKey,
                    ),
                    audit = record.audit(QrDeviceLinkAuditAction.Created, nowEpochSeconds),
                )
            }
        }
    }

    /**
     * Accepts a trusted device's Login approval for a pending link, at the caller's revision and
     * in the caller's scope.
     */
    fun approve(
        context: PrincipalAccessContext?,
        scope: ProfileContainerScope?,
        record: QrDeviceLinkRecord,
        expectedRevision: Long,
        proof: VerifiedQrTrustedDeviceApproval,
        nowEpochSeconds: Long,
    ): QrDeviceLinkTransition {
        val flagIsVisible = enabledFor(context)
        return when {
            flagIsVisible == null -> QrDeviceLinkTransition.Disabled
            // The link is usable while createdAt <= now < expiresAt. The approval must be dated
            // within createdAt..now and still be unexpired. It also needs a positive key revision
            // and a well-formed approvalId, and must match every link field including scope.
            !flagIsVisible || context == null || scope == null ||
                !scope.matchesQrAuthority(context) || record.scope != scope ||
                record.status != QrDeviceLinkStatus.PendingApproval ||
                record.revision != expectedRevision ||
                nowEpochSeconds >= record.expiresAtEpochSeconds ||
                nowEpochSeconds < record.createdAtEpochSeconds ||
                proof.purpose != TrustedDeviceApprovalPurpose.Login ||
                proof.status != TrustedDeviceApprovalStatus.Approved ||
                !proof.matches(record) ||
                proof.trustedDeviceKeyRevision <= 0L ||
                proof.approvedAtEpochSeconds !in record.createdAtEpochSeconds..nowEpochSeconds ||
                proof.expiresAtEpochSeconds <= nowEpochSeconds ||
                QrLinkApprovalId.matches(proof.approvalId).not() ->
                QrDeviceLinkTransition.Denied
            else -> {
                // Narrows expiry to the earlier of link and approval, e.g. link 1120 and proof
                // 1090 give 1090, which consume then enforces.
                val approvedRecord = record.transition(
                    expiresAtEpochSeconds = minOf(
                        record.expiresAtEpochSeconds,
                        proof.expiresAtEpochSeconds,
                    ),
                    revision = record.revision + 1L,
                    status = QrDeviceLinkStatus.Approved,
                    trustedApprovalId = proof.approvalId,
                    trustedDeviceKeyRevision = proof.trustedDeviceKeyRevision,
                )
                // The audit is built from the new record, so it carries the raised revision.
                QrDeviceLinkTransition.Applied(
                    record = approvedRecord,
                    audit = approvedRecord.audit(QrDeviceLinkAuditAction.Approved, nowEpochSeconds),
                )
            }
        }
    }

    /**
     * Completes an approved link once the target proves its key. A retry with the same
     * consumeRequestId returns Idempotent instead of failing.
     */
    fun consume(
        context: PrincipalAccessContext?,
        scope: ProfileContainerScope?,
        record: QrDeviceLinkRecord,
        expectedRevision: Long,
        consumeRequestId: String,
        proof: VerifiedQrTargetKeyProof,
        nowEpochSeconds: Long,
    ): QrDeviceLinkTransition {
        val flagIsVisible = enabledFor(context)
        return when {
            flagIsVisible == null -> QrDeviceLinkTransition.Disabled
            !flagIsVisible || context == null || scope == null ||
                !scope.matchesQrAuthority(context) || record.scope != scope ->
                QrDeviceLinkTransition.Denied
            // Runs before the status and revision tests so a repeated request still succeeds after
            // the first one moved the record to Consumed. This path ignores expectedRevision and
            // the clock, but the proof must still match.
            record.status == QrDeviceLinkStatus.Consumed
                && record.consumeRequestId == consumeRequestId ->
                if (proof.matches(record)) {
                    QrDeviceLinkTransition.Idempotent(record)
                } else {
                    QrDeviceLinkTransition.Denied
                }
            // A fresh consume needs an Approved record at the expected revision, inside its
            // possibly narrowed window, with a well-formed request id.
            record.status != QrDeviceLinkStatus.Approved ||
                record.revision != expectedRevision ||
                nowEpochSeconds >= record.expiresAtEpochSeconds ||
                nowEpochSeconds < record.createdAtEpochSeconds ||
                QrLinkRequestId.matches(consumeRequestId).not() ||
                !proof.matches(record) ->
                QrDeviceLinkTransition.Denied
            else -> {
                // Stores the request id so the retry branch above can recognise later repeats.
                val consumedRecord = record.transition(
                    revision = record.revision + 1L,
                    status = QrDeviceLinkStatus.Consumed,
                    consumeRequestId = consumeRequestId,
                )
                QrDeviceLinkTransition.Applied(
                    record = consumedRecord,
                    audit = consumedRecord.audit(QrDeviceLinkAuditAction.Consumed, nowEpochSeconds),
                )
            }
        }
    }

    /**
     * Has no expiry check, so an expired but unused link can still be revoked. Consumed or already
     * revoked records are denied.
     */
    fun revoke(
        context: PrincipalAccessContext?,
        scope: ProfileContainerScope?,
        record: QrDeviceLinkRecord,
        expectedRevision: Long,
        nowEpochSeconds: Long,
    ): QrDeviceLinkTransition {
        val flagIsVisible = enabledFor(context)
        return when {
            flagIsVisible == null -> QrDeviceLinkTransition.Disabled
            !flagIsVisible || context == null || scope == null ||
                !scope.matchesQrAuthority(context) || record.scope != scope ||
                record.status !in setOf(
                    QrDeviceLinkStatus.PendingApproval,
                    QrDeviceLinkStatus.Approved,
                ) ||
                record.revision != expectedRevision ||
                nowEpochSeconds < record.createdAtEpochSeconds ->
                QrDeviceLinkTransition.Denied
            else -> {
                val revokedRecord = record.transition(
                    revision = record.revision + 1L,
                    status = QrDeviceLinkStatus.Revoked,
                )
                QrDeviceLinkTransition.Applied(
                    record = revokedRecord,
                    audit = revokedRecord.audit(QrDeviceLinkAuditAction.Revoked, nowEpochSeconds),
                )
            }
        }
    }

    /**
     * Returns null when the feature is off or the tenant is outside the cohort, false when enabled
     * but the context is missing, and true otherwise. The config test comes first, so a disabled
     * feature reports null even with no context.
     */
    private fun enabledFor(context: PrincipalAccessContext?): Boolean? = when {
        !config.enabled -> null
        context == null -> false
        context.tenantId in config.tenantIds -> true
        else -> null
    }
}

/**
 * A lowercase letter or digit first, then 7 to 127 more characters, so 8 to 128 in total; the
 * config checks tenant ids against it.
 */
internal val QrLinkCatalogId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")

/**
 * Exactly 43 letters, digits, underscores or hyphens; applied to both linkId and challenge.
 */
private val QrLinkOpaqueId = Regex("^[A-Za-z0-9_-]{43}$")

/**
 * Exactly 87 characters from the same set; the only check QrDeviceEphemeralPublicKey.parse makes.
 */
internal val QrLinkP256PublicKey = Regex("^[A-Za-z0-9_-]{87}$")

/**
 * Approval and request ids share one shape: 20 to 128 characters from that set.
 */
private val QrLinkApprovalId = Regex("^[A-Za-z0-9_-]{20,128}$")

private val QrLinkRequestId = Regex("^[A-Za-z0-9_-]{20,128}$")

/**
 * Binds a target-key proof to the link's identity, session fence, generation and key. Unlike the
 * approval match it skips scope, which consume checks against the caller's scope instead.
 */
private fun VerifiedQrTargetKeyProof.matches(
    record: QrDeviceLinkRecord,
): Boolean = linkId == record.linkId &&
    challenge == record.challenge &&
    targetSessionFence == record.targetSessionFence &&
    targetSessionGeneration == record.targetSessionGeneration &&
    targetEphemeralPublicKey == record.targetEphemeralPublicKey

private fun VerifiedQrTrustedDeviceApproval.matches(
    record: QrDeviceLinkRecord,
): Boolean = linkId == record.linkId &&
    challenge == record.challenge &&
    targetSessionFence == record.targetSessionFence &&
    targetSessionGeneration == record.targetSessionGeneration &&
    targetEphemeralPublicKey == record.targetEphemeralPublicKey &&
    scope == record.scope

private fun QrDeviceLinkRecord.audit(
    action: QrDeviceLinkAuditAction,
    now: Long,
): QrDeviceLinkAuditEvent = QrDeviceLinkAuditEvent(linkId = linkId, revision = revision, action = action, occurredAtEpochSeconds = now)

/**
 * Keeps identity and creation fields as they are; each parameter defaults to the current value, so
 * a step names only what it changes.
 */
private fun QrDeviceLinkRecord.transition(
    expiresAtEpochSeconds: Long = this.expiresAtEpochSeconds,
    revision: Long = this.revision,
    status: QrDeviceLinkStatus = this.status,
    trustedApprovalId: String? = this.trustedApprovalId,
    trustedDeviceKeyRevision: Long? = this.trustedDeviceKeyRevision,
    consumeRequestId: String? = this.consumeRequestId,
): QrDeviceLinkRecord = QrDeviceLinkRecord(
    linkId = linkId,
    challenge = challenge,
    scope = scope,
    targetSessionFence = targetSessionFence,
    targetSessionGeneration = targetSessionGeneration,
    targetEphemeralPublicKey = targetEphemeralPublicKey,
    createdAtEpochSeconds = createdAtEpochSeconds,
    expiresAtEpochSeconds = expiresAtEpochSeconds,
    revision = revision,
    status = status,
    trustedApprovalId = trustedApprovalId,
    trustedDeviceKeyRevision = trustedDeviceKeyRevision,
    consumeRequestId = consumeRequestId,
)

/**
 * Every authority field must be equal. The context's capabilities are turned into a set before
 * being compared with the scope's.
 */
private fun ProfileContainerScope.matchesQrAuthority(context: PrincipalAccessContext): Boolean = tenantId == context.tenantId &&
    principalId == context.principalId &&
    spaceId == context.spaceId &&
    product == context.product &&
    edition == context.edition &&
    deploymentId == context.deploymentId &&
    policyRevision == context.policyRevision &&
    membershipRevision == context.membershipRevision &&
    capabilities == context.capabilities.sorted().toSet()
