/*
 * Checks a content-safety policy against a conversation's security mode. An acceptable policy is
 * returned unchanged; otherwise IncompatibleContentSafetyPolicy is thrown. The checks run in
 * order, so the first one that fails sets the message.
 */
package app.superchat.security

object ContentSafetyPolicies {
    fun validate(
        conversationMode: ConversationSecurityMode,
        policy: ContentSafetyPolicy,
    ): ContentSafetyPolicy {
        if (!policy.policyDisclosedToUsers) {
            throw IncompatibleContentSafetyPolicy(
                "Content inspection policy must be disclosed to users",
            )
        }
        if (!policy.humanReviewRequiredForEnforcement) {
            throw IncompatibleContentSafetyPolicy(
                "Automated classification cannot be the sole enforcement decision",
            )
        }
        // Server-assisted mode is rejected only for END_TO_END_ENCRYPTED conversations;
        // report-only mode passes with any conversation mode.
        if (conversationMode == ConversationSecurityMode.END_TO_END_ENCRYPTED &&
            policy.mode == ContentSafetyMode.SERVER_ASSISTED_STANDARD_CHATS
        ) {
            throw IncompatibleContentSafetyPolicy(
                "Server-side content inspection is incompatible with E2EE",
            )
        }
        return policy
    }
}
