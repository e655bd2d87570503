/*
 * Wraps a list of tenant admin events into one serializable page, with no cursor or total count.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class TenantAdminEventPage(val events: List<TenantAdminEventDto>)
