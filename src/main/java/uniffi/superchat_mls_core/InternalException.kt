/*
 * A plain exception that carries only a message string.
 */
package uniffi.superchat_mls_core

public class InternalException(message: String): Exception(message)
