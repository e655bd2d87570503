/*
 * A survey card with its title, estimated minutes and a privacy label.
 */
package app.superchat.messaging.server

data class BoundedResearchCard(
    val surveyId: String,
    val title: String,
    val estimatedMinutes: Int,
    val privacyLabel: ResearchCardPrivacyLabel,
)
