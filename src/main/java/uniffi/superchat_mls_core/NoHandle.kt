/*
 * Declares an empty singleton object that holds no state and has no members.
 */
package uniffi.superchat_mls_core

object NoHandle
