/*
 * Tenant id pattern: 8 to 128 lowercase alphanumerics, underscores or hyphens, starting with an
 * alphanumeric.
 */
@file:JvmName("PrincipalSessionContextProjectionPolicyKt")

package app.superchat.messaging.server

import kotlin.text.Regex

internal val PrincipalSessionProjectionTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
