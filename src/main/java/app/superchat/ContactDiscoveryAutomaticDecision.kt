/*
 * Pairs whether automatic discovery is on with whether to show the disclosure.
 */
package app.superchat

data class ContactDiscoveryAutomaticDecision(
    val enabled: Boolean,
    val openDisclosure: Boolean
)
