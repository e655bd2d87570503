/*
 * Models an address-book entry whose registration state defaults from the user id and drives its
 * registered and invitable flags.
 */
package app.superchat

data class AddressBookContact(
    val localDisplayName: String,
    val phoneNumber: String,
    val registeredUserId: String? = null,
    val accountDisplayName: String? = null,
    val registrationState: ContactRegistrationState = if (registeredUserId == null) {
        ContactRegistrationState.Unchecked
    } else {
        ContactRegistrationState.Registered
    },
) {
    // Also requires a non-null id, since an explicit Registered state can be passed without one.
    val registered: Boolean
        get() = registrationState == ContactRegistrationState.Registered && registeredUserId != null

    val canInvite: Boolean
        get() = registrationState == ContactRegistrationState.NotRegistered
}
