/*
 * Pairs a content-safety mode with user-disclosure and human-review-before-enforcement flags.
 */
package app.superchat.security

data class ContentSafetyPolicy(
    val mode: ContentSafetyMode,
    val policyDisclosedToUsers: Boolean,
    val humanReviewRequiredForEnforcement: Boolean,
)
