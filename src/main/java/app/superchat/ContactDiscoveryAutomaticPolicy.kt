/*
 * Turns a user's on/off request plus consent and permission flags into a decision, and works out
 * whether a stored enabled flag still counts.
 */
package app.superchat

object ContactDiscoveryAutomaticPolicy {
    fun decideUserRequest(
        requestedEnabled: Boolean,
        disclosureAccepted: Boolean,
        permissionGranted: Boolean
    ): ContactDiscoveryAutomaticDecision {
        // Turning it off never opens the disclosure, whatever the other two flags are.
        if (!requestedEnabled) return ContactDiscoveryAutomaticDecision(enabled = false, openDisclosure = false)

        return if (disclosureAccepted && permissionGranted) {
            ContactDiscoveryAutomaticDecision(enabled = true, openDisclosure = false)
        } else {
            // If either consent or permission is missing, discovery stays off and the disclosure
            // opens instead.
            ContactDiscoveryAutomaticDecision(enabled = false, openDisclosure = true)
        }
    }

    /**
     * A stored enabled flag counts only while the disclosure is still accepted.
     */
    fun effectiveStoredEnabled(
        enabled: Boolean,
        disclosureAccepted: Boolean
    ): Boolean = enabled && disclosureAccepted
}
