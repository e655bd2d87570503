/*
 * Declares a public singleton object that has no members.
 */
package uniffi.superchat_mls_core

object UniffiWithHandle
