/*
 * Enumerates the four kinds of outbound MLS message a record can carry.
 */
package app.superchat.crypto.vault

enum class MlsOutboundKind { PROPOSAL, COMMIT, WELCOME, APPLICATION }
