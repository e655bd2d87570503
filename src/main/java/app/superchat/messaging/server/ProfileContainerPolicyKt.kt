/*
 * Id patterns plus the check a principal's context must pass before a profile container opens.
 */
@file:JvmName("ProfileContainerPolicyKt")

package app.superchat.messaging.server

import kotlin.text.Regex

/**
 * A lowercase letter or digit, then 7 to 127 more of those, '_' or '-', giving 8 to 128 characters
 * in all.
 */
internal val ProfileContainerId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")

private val ProfileContainerPrincipalId = Regex("^prn_[A-Za-z0-9_-]{22,64}$")

/**
 * One lowercase word, then one to seven more joined by '.', '_' or '-', so "chat.read" passes and
 * a bare "chat" fails.
 */
private val ProfileContainerCapability = Regex("^[a-z][a-z0-9]*(?:[._-][a-z0-9]+){1,7}$")

/**
 * Both revisions must be at least 1. A Personal product needs the Personal edition, Corp takes any
 * other edition, and any other product fails.
 */
internal fun PrincipalAccessContext.isValidProfileContainerAuthority(): Boolean =
    tenantId.matches(ProfileContainerId) &&
        spaceId.matches(ProfileContainerId) &&
        principalId.matches(ProfileContainerPrincipalId) &&
        deploymentId.matches(ProfileContainerId) &&
        policyRevision > 0 &&
        membershipRevision > 0 &&
        capabilities.all { it.matches(ProfileContainerCapability) } &&
        (
            (product == SpaceProduct.Personal && edition == SpaceEdition.Personal) ||
                (product == SpaceProduct.Corp && edition != SpaceEdition.Personal)
        )
