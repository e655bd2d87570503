/*
 * Result of the launch check: Trusted carries the parsed URI and expiry, Disabled a reason code.
 */
package app.superchat

import java.net.URI

internal sealed interface AndroidResearchLaunch {
    data class Trusted(
        val uri: URI,
        val expiresAtEpochSeconds: Long,
    ) : AndroidResearchLaunch

    data class Disabled(val reason: String) : AndroidResearchLaunch
}
