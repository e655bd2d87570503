/*
 * Defines a closed set of two invite channels, Sms and Share.
 */
package app.superchat

enum class ContactInviteChannel {
    Sms,
    Share
}
