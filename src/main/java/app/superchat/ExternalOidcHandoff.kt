/*
 * Pairs a handoff channel with a target string; equality and hashing compare both fields.
 */
package app.superchat

data class ExternalOidcHandoff(
    val channel: ExternalOidcHandoffChannel,
    val target: String,
)
