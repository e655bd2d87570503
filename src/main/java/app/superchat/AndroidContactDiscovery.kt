/*
 * Pure functions that shape contact-discovery data for matching and display. addressBookContacts
 * maps server matches, keyed by candidate lookupId, back onto local contacts by phone number, then
 * sorts the result. addressBookContactPresentation derives the title, phone label and avatar text
 * for one contact. contactDiscoveryResponseBelongsToSession lets a caller drop a response captured
 * under a different session.
 */
package app.superchat

/**
 * Accepts 1 to 64 characters: an ASCII letter or digit first, then up to 63 letters, digits, dots,
 * underscores, colons or hyphens.
 */
internal val RequestLocalIdPattern = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,63}$")

fun addressBookContactPresentation(contact: AddressBookContact): AddressBookContactPresentation {
    // Control characters are removed before trimming, and a name that ends up blank gets a fixed
    // fallback title.
    val localDisplayName = contact.localDisplayName.filterNot(Char::isISOControl).trim().ifBlank {
        "Контакт"
    }
    // A contact saved under its own number normalizes to that number, so it gets a "#" avatar
    // instead of initials.
    val localNameIsSanitizedPhone = RussianPhoneNumberNormalizer.normalize(localDisplayName) == contact.phoneNumber
    return AddressBookContactPresentation(
        title = localDisplayName,
        // The phone number is shown only when the name is not already that number.
        phoneLabel = if (localNameIsSanitizedPhone) null else contact.phoneNumber,
        avatarLabel = if (localNameIsSanitizedPhone) "#" else initialsFor(localDisplayName),
    )
}

/**
 * A negative match stays Unchecked; no separate unregistered state is produced.
 */
fun contactRegistrationStateForDiscoveryMatch(found: Boolean): ContactRegistrationState =
    if (found) ContactRegistrationState.Registered else ContactRegistrationState.Unchecked

/**
 * All five values must match. sessionMarker is compared by reference, so a new marker object with
 * equal contents still counts as a different session.
 */
fun contactDiscoveryResponseBelongsToSession(
    expected: AndroidContactDiscoverySessionFence,
    currentAuthenticationEpoch: Long,
    currentTenantId: String?,
    currentUserId: String?,
    currentSessionMarker: Any?,
    currentDeviceId: String?,
): Boolean = expected.authenticationEpoch == currentAuthenticationEpoch &&
    expected.tenantId == currentTenantId &&
    expected.userId == currentUserId &&
    expected.sessionMarker === currentSessionMarker &&
    expected.deviceId == currentDeviceId

fun addressBookContacts(
    contacts: List<AddressBookContact>,
    candidates: List<ContactDiscoveryCandidate>,
    matchesByLookupId: Map<String, DiscoveredContact> = emptyMap(),
): List<AddressBookContact> {
    // If two matched candidates share a phone number, toMap keeps the later one.
    val accountByPhone = candidates.mapNotNull { candidate ->
        matchesByLookupId[candidate.lookupId]?.let { account -> candidate.phoneNumber to account }
    }.toMap()
    val checkedPhoneNumbers = candidates.mapTo(mutableSetOf(), ContactDiscoveryCandidate::phoneNumber)
    // Registered contacts come first, then contacts ordered by local name ignoring case.
    return contacts
        .map { contact ->
            val account = accountByPhone[contact.phoneNumber]
            when {
                account != null -> contact.copy(
                    registrationState = ContactRegistrationState.Registered,
                    registeredUserId = account.userId,
                    accountDisplayName = account.accountDisplayName,
                )
                // A number that was sent for checking but got no match loses any earlier account
                // data. A contact whose number was never sent only has its state reset and keeps
                // registeredUserId and accountDisplayName.
                contact.phoneNumber in checkedPhoneNumbers -> contact.copy(
                    registrationState = ContactRegistrationState.Unchecked,
                    registeredUserId = null,
                    accountDisplayName = null,
                )
                else -> contact.copy(
                    registrationState = ContactRegistrationState.Unchecked,
                )
            }
        }
        .sortedWith(
            compareByDescending(AddressBookContact::registered)
                .thenBy(String.CASE_INSENSITIVE_ORDER, AddressBookContact::localDisplayName),
        )
}

fun ContactDiscoveryCandidate.toApiCandidate() =
    app.superchat.messaging.domain.ContactDiscoveryCandidate(
        lookupId = lookupId,
        phoneNumber = phoneNumber,
    )
