/*
 * Lists the states the contacts permission can be in.
 */
package app.superchat

enum class ContactPermissionState {
    NotRequested,
    Granted,
    Denied,
    Revoked,
    ;
}
