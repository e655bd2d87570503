/*
 * Enumerates the two channels an external OIDC handoff can use: verification call or Telegram.
 */
package app.superchat

enum class ExternalOidcHandoffChannel {
    VerificationCall,
    Telegram,
}
