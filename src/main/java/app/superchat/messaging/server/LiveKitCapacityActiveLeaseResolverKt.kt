/*
 * Shared id patterns used both by the config checks and by the resolver's input checks, plus a
 * field-by-field lease comparison.
 */
@file:JvmName("LiveKitCapacityActiveLeaseResolverKt")

package app.superchat.messaging.server

import kotlin.text.Regex

/**
 * One leading lowercase letter or digit followed by 7 to 127 more characters gives ids of 8 to 128
 * characters.
 */
internal val ResolverTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")

internal val ResolverResourceId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")

/**
 * Pool ids also allow dots and are limited to 8 to 64 characters.
 */
internal val ResolverPoolId = Regex("^[a-z0-9][a-z0-9._-]{7,63}$")

/**
 * Keys are compared by their value field rather than by key equality.
 */
internal fun LiveKitCapacityLease.matchesResolved(other: LiveKitCapacityLease): Boolean =
  key.value == other.key.value &&
    binding == other.binding &&
    participantDelta == other.participantDelta &&
    publisherDelta == other.publisherDelta &&
    participantCountAfter == other.participantCountAfter &&
    publisherCountAfter == other.publisherCountAfter &&
    occupancyRevision == other.occupancyRevision &&
    leaseRevision == other.leaseRevision &&
    expiresAtAuthorityMillis == other.expiresAtAuthorityMillis
