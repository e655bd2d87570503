package app.superchat.messaging.server

import kotlin.text.Regex

/**
 * The same scope, bucket bounds and observation time always hash to the same id.
 */
fun activeSeatSnapshotSourceEventId(
  scope: UsageScopeAuthority,
  bucketStartEpochSeconds: Long,
  bucketEndEpochSeconds: Long,
  observedAtEpochSeconds: Long,
): String = SafetyReportPlatformDigest.sha256(
  activeSeatSnapshotDigestInput(
    scope = scope,
    bucketStartEpochSeconds = bucketStartEpochSeconds,
    bucketEndEpochSeconds = bucketEndEpochSeconds,
    observedAtEpochSeconds = observedAtEpochSeconds,
  ).encodeToByteArray(),
)

/**
 * Fields are joined with a unit separator after a version tag, so reordering or adding fields
 * changes every id.
 */
fun activeSeatSnapshotDigestInput(
  scope: UsageScopeAuthority,
  bucketStartEpochSeconds: Long,
  bucketEndEpochSeconds: Long,
  observedAtEpochSeconds: Long,
): String = listOf(
  "active-seat-snapshot-v1",
  scope.tenantId,
  scope.spaceId,
  scope.product.name,
  scope.edition.name,
  scope.deploymentId,
  scope.poolId,
  scope.resource.name,
  scope.policyRevision.toString(),
  scope.topologyRevision.toString(),
  bucketStartEpochSeconds.toString(),
  bucketEndEpochSeconds.toString(),
  observedAtEpochSeconds.toString(),
).joinToString(separator = "\u001f")

/**
 * Requires 8 to 128 characters, starting with a lowercase letter or digit.
 */
val ActiveSeatTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
