package app.superchat.messaging.server

/**
 * Catalog ids must start with a lowercase letter or digit and be 8 to 128 characters long.
 */
private val QrLinkCatalogId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")

/**
 * Exactly 43 URL-safe base64 characters with no padding, which is the unpadded length of 32 bytes.
 */
private val QrLinkOpaqueId = Regex("^[A-Za-z0-9_-]{43}$")

/**
 * Exactly 87 URL-safe base64 characters, which is the unpadded length of a 65-byte uncompressed
 * P-256 point.
 */
private val QrLinkP256PublicKey = Regex("^[A-Za-z0-9_-]{87}$")

private val QrLinkApprovalId = Regex("^[A-Za-z0-9_-]{20,128}$")

private val QrLinkRequestId = Regex("^[A-Za-z0-9_-]{20,128}$")

/**
 * The proof must match every target field of the record, so a proof issued for another link,
 * challenge or session generation fails.
 */
private fun VerifiedQrTargetKeyProof.matches(
    record: QrDeviceLinkRecord,
): Boolean = linkId == record.linkId &&
    challenge == record.challenge &&
    targetSessionFence == record.targetSessionFence &&
    targetSessionGeneration == record.targetSessionGeneration &&
    targetEphemeralPublicKey == record.targetEphemeralPublicKey

/**
 * Approvals are held to the same target checks as key proofs, plus an identical scope.
 */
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
 * Identity, target and creation fields are always copied unchanged; only lifecycle fields can
 * differ.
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
 * Context capabilities are deduplicated before comparison, so their order and any repeats do not
 * matter.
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
