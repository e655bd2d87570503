/*
 * Serializable poll vote request that holds the chosen option ids as a list, keeping order and
 * duplicates.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class VotePollRequest(
    val optionIds: List<String>,
)
