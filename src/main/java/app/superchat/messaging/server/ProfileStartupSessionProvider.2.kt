package app.superchat.messaging.server

import app.superchat.messaging.MessagingProfileStartupNamespacesDto
import app.superchat.messaging.MessagingProfileStartupSnapshotDto

internal const val MaximumProfileStartupProviderTenantCohort = 128
/**
 * A tenant id is 8 to 128 characters: a lowercase letter or digit first, then lowercase letters,
 * digits, underscores or hyphens, e.g. "tenant_01".
 */
internal val ProfileStartupProviderTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")

/**
 * The caller supplies stateVersion; every other field comes from the snapshot, with each namespace
 * reduced to its digest.
 */
internal fun ProfileStartupSnapshot.toWire(stateVersion: Long): MessagingProfileStartupSnapshotDto =
    MessagingProfileStartupSnapshotDto(
        profileBindingDigestSha256 = profileBindingDigestSha256,
        sessionGeneration = sessionGeneration,
        profileGeneration = profileGeneration,
        namespaces = MessagingProfileStartupNamespacesDto(
            messageCache = namespaces.messageCache.digestSha256,
            sessionVault = namespaces.sessionVault.digestSha256,
            outbox = namespaces.outbox.digestSha256,
            drafts = namespaces.drafts.digestSha256,
        ),
        purgeBarrierRevision = purgeBarrierRevision,
        recoveryBarrierRevision = recoveryBarrierRevision,
        stateVersion = stateVersion,
    )
