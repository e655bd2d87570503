/*
 * Regexes for ids and base64url text, shared by the messaging client and the coordinator.
 */
package app.superchat.messaging

/**
 * Resource and device ids: a letter or digit, then 7 to 127 letters, digits, '.', '_' or '-'.
 */
internal val resourceIdPattern = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{7,127}$")

/**
 * This is the same regex object, so a valid device id is 8 to 128 characters long.
 */
internal val deviceIdPattern = resourceIdPattern

/**
 * Unpadded base64url characters only; callers check the length they need.
 */
internal val base64UrlPattern = Regex("^[A-Za-z0-9_-]+$")
