package app.superchat.messaging.server

/**
 * The result of checking a signed provider aggregate before it is compared with the ledger.
 */
public sealed interface ExternalUsageReconciliationPreauthorizationDecision {
    public data object Disabled : ExternalUsageReconciliationPreauthorizationDecision
    /**
     * Code outside the module can neither build a Ready nor read its authority.
     */
    public class Ready internal constructor(
        internal val authority: ExternalUsageReconciliationAuthority,
    ) : ExternalUsageReconciliationPreauthorizationDecision
    public class Denied(
        val reason: ExternalUsageReconciliationDenyReason,
    ) : ExternalUsageReconciliationPreauthorizationDecision
}
