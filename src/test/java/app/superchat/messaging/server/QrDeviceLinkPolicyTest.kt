/*
 * Checks QrDeviceLinkPolicy through a link's life: start issues a pending record and QR payload,
 * approve moves it to Approved, and revoke ends it. Each call takes the expected record revision
 * and the current time in epoch seconds. A stale revision, a time at or past expiry, a purpose the
 * policy refuses, or a policy with no config each leads to a refusal.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.TrustedDeviceApprovalPurpose
import app.superchat.messaging.domain.TrustedDeviceApprovalStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class QrDeviceLinkPolicyTest {
    private val context = testContext
    private val scope = testScope
    private val policy = QrDeviceLinkPolicy(QrDeviceLinkPolicyConfig(enabled = true, tenantIds = setOf("tenant-01")))
    /**
     * The fence and key must parse, and the !! makes a length the parser rejects fail here.
     */
    private val fence = OpaquePushSessionFence.parse("f".repeat(43))!!
    private val key = QrDeviceEphemeralPublicKey.parse("k".repeat(87))!!
    private val linkId = "l".repeat(43)
    private val challenge = "c".repeat(43)

    /**
     * The start authority carries session generation 3, and the approval below targets the same
     * generation, and the current time is 1_000.
     */
    private fun start(purpose: QrDeviceLinkAdmissionPurpose = QrDeviceLinkAdmissionPurpose.ExistingAccountPhoneLogin) =
        policy.start(context, scope, QrDeviceLinkStartAuthority(purpose, fence, 3), linkId, challenge, key, 1_000)

    private fun approval(expiresAt: Long) = VerifiedQrTrustedDeviceApproval(
        approvalId = "a".repeat(20), purpose = TrustedDeviceApprovalPurpose.Login,
        status = TrustedDeviceApprovalStatus.Approved, linkId = linkId, challenge = challenge,
        targetSessionFence = fence, targetSessionGeneration = 3, targetEphemeralPublicKey = key, scope = scope,
        trustedDeviceKeyRevision = 2, approvedAtEpochSeconds = 1_010, expiresAtEpochSeconds = expiresAt,
    )

    @Test
    fun startIssuesPendingLinkAndApprovalAdvancesItWithoutExtendingIt() {
        val ready = start() as QrDeviceLinkStartDecision.Ready
        assertEquals(QrDeviceLinkStatus.PendingApproval, ready.record.status)
        // 1_000 plus 120 gives 1_120, so a new link lives for 120 seconds.
        assertEquals(1_120L, ready.record.expiresAtEpochSeconds)
        assertEquals(linkId, ready.payload.asQrFields()["linkId"])
        assertEquals(QrDeviceLinkAuditAction.Created, ready.audit.action)

        // Expected revision 1 matches the new record. The approval expires at 1_060, earlier than
        // the link's 1_120, and the record takes the earlier time.
        val applied = policy.approve(context, scope, ready.record, 1, approval(expiresAt = 1_060), 1_020)
            as QrDeviceLinkTransition.Applied
        assertEquals(QrDeviceLinkStatus.Approved, applied.record.status)
        assertEquals(2L, applied.record.revision)
        assertEquals(1_060L, applied.record.expiresAtEpochSeconds)
        assertEquals("a".repeat(20), applied.record.trustedApprovalId)
        assertEquals(QrDeviceLinkAuditAction.Approved, applied.audit.action)
    }

    @Test
    fun staleExpiredOrForeignRequestsAreRefused() {
        // AccountRecovery is not admitted, and the result is the Denied singleton rather than a
        // Ready record.
        assertSame(QrDeviceLinkStartDecision.Denied, start(QrDeviceLinkAdmissionPurpose.AccountRecovery))
        // A policy built without config reports Disabled.
        assertSame(QrDeviceLinkStartDecision.Disabled, QrDeviceLinkPolicy().start(context, scope,
            QrDeviceLinkStartAuthority(QrDeviceLinkAdmissionPurpose.ExistingAccountPhoneLogin, fence, 3), linkId, challenge, key, 1_000))
        val record = (start() as QrDeviceLinkStartDecision.Ready).record
        // Revision 2 does not match the record's revision 1, so the approval is stale.
        assertSame(QrDeviceLinkTransition.Denied, policy.approve(context, scope, record, 2, approval(1_060), 1_020))
        // At exactly 1_120 the link counts as expired, so expiry is reached at its timestamp, not
        // after it.
        assertSame(QrDeviceLinkTransition.Denied, policy.approve(context, scope, record, 1, approval(1_060), 1_120))
        // Revocation at 5_000, long past expiry, still applies.
        assertTrue(policy.revoke(context, scope, record, 1, 5_000) is QrDeviceLinkTransition.Applied)
    }
}
