/*
 * Wraps the digestSha256 string. Equality and hashing compare only that string, and toString never
 * prints it, so logs show REDACTED.
 */
package app.superchat.messaging.server

class ProfileStartupNamespaceHandle(val digestSha256: String) {
  override fun equals(other: Any?): Boolean =
    other is ProfileStartupNamespaceHandle && digestSha256 == other.digestSha256

  override fun hashCode(): Int = digestSha256.hashCode()

  override fun toString(): String = "ProfileStartupNamespaceHandle(REDACTED)"
}
