/*
 * Lists the stages of checking whether a contact is registered.
 */
package app.superchat

enum class ContactRegistrationState {
    Unchecked,
    Checking,
    Registered,
    NotRegistered,
    TemporarilyUnavailable,
    ;
}
