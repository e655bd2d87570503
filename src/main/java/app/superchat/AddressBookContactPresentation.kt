/*
 * Holds display strings for a contact; the phone label may be absent.
 */
package app.superchat

data class AddressBookContactPresentation(val title: String, val phoneLabel: String?, val avatarLabel: String)
