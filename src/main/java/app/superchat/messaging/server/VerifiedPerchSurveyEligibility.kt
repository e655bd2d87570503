/*
 * Immutable value pairing a membership revision with one survey's card details, audience decision
 * and revision, eligibility and active flags, plus epoch-second check and valid-until times.
 */
package app.superchat.messaging.server

data class VerifiedPerchSurveyEligibility(
    val organizationId: String,
    val membershipId: String,
    val membershipRevision: Long,
    val surveyId: String,
    val title: String,
    val estimatedMinutes: Int,
    val privacyLabel: ResearchCardPrivacyLabel,
    val audienceDecisionId: String,
    val audienceRevision: Long,
    val eligible: Boolean,
    val surveyActive: Boolean,
    val checkedAtEpochSeconds: Long,
    val validUntilEpochSeconds: Long,
)
