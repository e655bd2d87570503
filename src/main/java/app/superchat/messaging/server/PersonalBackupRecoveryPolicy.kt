/*
 * Decides whether personal backup requests may proceed. Each of the three public methods first
 * asks enabledFor whether the feature is on for the caller's tenant. It then returns Denied if any
 * scope, authority, manifest or identifier check fails, and only after that builds a decision
 * object. prepare turns candidate items into a manifest, restore turns an accepted manifest into a
 * plan with a receipt, and revoke computes the next recovery epoch. The class keeps no mutable
 * state: the fence and any earlier receipt come in as arguments.
 */
package app.superchat.messaging.server

class PersonalBackupRecoveryPolicy(
    private val config: PersonalBackupPolicyConfig = PersonalBackupPolicyConfig(),
) {
    /**
     * Returns Disabled when the feature is off for the tenant, Denied when a precondition fails,
     * and otherwise Ready; every candidate ends up either in the manifest items or in the
     * exclusions.
     */
    fun prepare(
        context: PrincipalAccessContext?,
        scope: ProfileContainerScope?,
        authority: VerifiedPersonalRecoveryAuthority,
        manifestId: String,
        manifestDigest: String,
        previousManifestDigest: String?,
        sequence: Long,
        keyWrap: PersonalBackupKeyWrap,
        candidates: List<PersonalBackupCandidate>,
        nowEpochSeconds: Long,
    ): PersonalBackupPrepareDecision {
        val enabled = enabledFor(context) ?: return PersonalBackupPrepareDecision.Disabled
        // Chain rule: sequence 1 must have no previous digest and every later sequence must have
        // one, so sequence 2 with a null previousManifestDigest is Denied. Duplicate itemIds are
        // Denied because the distinct count falls below the list size. An empty candidate list
        // passes and yields a manifest with no items.
        if (!enabled || context == null || scope == null || !scope.matchesPersonalBackupAuthority(context) ||
            !scope.isPersonal() || authority.scope != scope || sequence <= 0L || nowEpochSeconds <= 0L ||
            !PersonalBackupOpaqueId.matches(manifestId) ||
            !PersonalBackupOpaqueId.matches(manifestDigest) ||
            (sequence == 1L) != (previousManifestDigest == null) ||
            (previousManifestDigest != null && !PersonalBackupOpaqueId.matches(previousManifestDigest)) ||
            candidates.size > config.maximumItems ||
            candidates.map { it.itemId }.distinct().size != candidates.size ||
            !authority.isCurrent(nowEpochSeconds)
        ) return PersonalBackupPrepareDecision.Denied

        val exclusions = mutableListOf<PersonalBackupExclusion>()
        val eligible = mutableListOf<PersonalBackupCandidate>()
        // Both lists keep candidate order; an excluded candidate records only its itemId and the
        // first reason that exclusion reports.
        candidates.forEach { candidate ->
            val reason = candidate.exclusion(scope, nowEpochSeconds)
            if (reason != null) exclusions += PersonalBackupExclusion(candidate.itemId, reason)
            else eligible += candidate
        }
        // Epoch and binding fields are copied from authority so that restore can later compare the
        // manifest against a fresh authority.
        return PersonalBackupPrepareDecision.Ready(
            manifest = PersonalBackupManifest(
                manifestId = manifestId,
                manifestDigest = manifestDigest,
                previousManifestDigest = previousManifestDigest,
                sequence = sequence,
                recoveryEpoch = authority.recoveryEpoch,
                accountBindingDigest = authority.accountBindingDigest,
                phoneBindingRevision = authority.phoneBindingRevision,
                scope = scope,
                createdAtEpochSeconds = nowEpochSeconds,
                keyWrap = keyWrap,
                items = eligible,
            ),
            exclusions = exclusions,
        )
    }

    /**
     * A denied request never reaches receipt creation. The manifest must match the authority's
     * scope, bindings and epoch, must not be revoked in the fence, and must be the fence's latest
     * head, so older manifests in the chain cannot be restored.
     */
    fun restore(
        context: PrincipalAccessContext?,
        scope: ProfileContainerScope?,
        authority: VerifiedPersonalRecoveryAuthority,
        currentSession: VerifiedPersonalRecoverySession,
        manifest: PersonalBackupManifest,
        fence: PersonalBackupRestoreFence,
        localCapability: LocalPersonalRecoveryCapability,
        requestId: String,
        previousReceipt: PersonalBackupRestoreReceipt?,
        nowEpochSeconds: Long,
    ): PersonalBackupRestoreDecision {
        val enabled = enabledFor(context) ?: return PersonalBackupRestoreDecision.Disabled
        if (!enabled || context == null || scope == null || !scope.matchesPersonalBackupAuthority(context) ||
            !scope.isPersonal() ||
            authority.scope != scope ||
            manifest.scope != scope ||
            manifest.accountBindingDigest != authority.accountBindingDigest ||
            manifest.phoneBindingRevision != authority.phoneBindingRevision ||
            manifest.recoveryEpoch != authority.recoveryEpoch ||
            fence.recoveryEpoch != authority.recoveryEpoch ||
            manifest.manifestId in fence.revokedManifestIds ||
            !PersonalBackupRequestId.matches(requestId) ||
            nowEpochSeconds <= 0L ||
            !authority.isCurrent(nowEpochSeconds) ||
            !currentSession.isCurrentFor(authority, nowEpochSeconds) ||
            !manifest.isAcceptedHead(fence)
        ) return PersonalBackupRestoreDecision.Denied

        val receipt = PersonalBackupRestoreReceipt(
            requestId = requestId,
            manifestId = manifest.manifestId,
            manifestDigest = manifest.manifestDigest,
            targetSessionFence = authority.targetSessionFence,
            targetSessionGeneration = authority.targetSessionGeneration,
        )
        // Replay is checked before local capability, so a repeated request with an equal receipt
        // returns Idempotent even if this device can no longer decrypt; a differing prior receipt
        // is Denied.
        if (previousReceipt != null) {
            return if (previousReceipt == receipt) PersonalBackupRestoreDecision.Idempotent(receipt)
            else PersonalBackupRestoreDecision.Denied
        }
        // The request is valid, but the local key wrap method is missing or differs from the one
        // used for the manifest.
        if (localCapability !is LocalPersonalRecoveryCapability.Available || localCapability.method != manifest.keyWrap.method) {
            return PersonalBackupRestoreDecision.PermanentlyUnavailable
        }
        // Items are filtered again against the current time, so an item that expired after prepare
        // is left out.
        return PersonalBackupRestoreDecision.Ready(PersonalBackupRestorePlan(
            manifestId = manifest.manifestId,
            manifestDigest = manifest.manifestDigest,
            requestId = requestId,
            restorableItems = manifest.items.filter { it.exclusion(scope, nowEpochSeconds) == null },
            receipt = receipt,
        ))
    }

    fun revoke(
        context: PrincipalAccessContext?,
        scope: ProfileContainerScope?,
        authority: VerifiedPersonalRecoveryAuthority,
        expectedRecoveryEpoch: Long,
        revokeThroughSequence: Long,
    ): PersonalBackupRevocationDecision {
        val enabled = enabledFor(context) ?: return PersonalBackupRevocationDecision.Disabled
        // The Long.MAX_VALUE guard keeps expectedRecoveryEpoch + 1 from overflowing; a
        // revokeThroughSequence of 0 is accepted.
        if (!enabled || context == null || scope == null || !scope.matchesPersonalBackupAuthority(context) ||
            !scope.isPersonal() ||
            authority.scope != scope ||
            authority.recoveryEpoch != expectedRecoveryEpoch ||
            expectedRecoveryEpoch == Long.MAX_VALUE ||
            revokeThroughSequence < 0L
        ) return PersonalBackupRevocationDecision.Denied
        // Example: expectedRecoveryEpoch 4 gives nextRecoveryEpoch 5. Once authority reports epoch
        // 5, manifests stamped with 4 fail restore's epoch check.
        return PersonalBackupRevocationDecision.Required(PersonalBackupRevocationPlan(
            accountBindingDigest = authority.accountBindingDigest,
            expectedRecoveryEpoch = expectedRecoveryEpoch,
            nextRecoveryEpoch = expectedRecoveryEpoch + 1,
            revokeThroughSequence = revokeThroughSequence,
        ))
    }

    // null: feature off (globally or for this tenant); false: no caller context.
    private fun enabledFor(context: PrincipalAccessContext?): Boolean? =
        when {
            !config.enabled -> null
            context == null -> false
            // A tenant missing from the list yields null, so callers see Disabled rather than
            // Denied.
            context.tenantId in config.tenantIds -> true
            else -> null
        }
}
