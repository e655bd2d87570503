/*
 * Names the four units a usage quantity can be measured in.
 */
package app.superchat.messaging.server

enum class UsageUnit {
    COUNT,
    BYTES,
    MILLISECONDS,
    TOKENS,
}
