/*
 * Keeps address-book contact lists consistent as registration lookups arrive. Contacts move
 * between Checking, TemporarilyUnavailable, Registered and NotRegistered states. The merge
 * functions match the current list against refreshed, discovered or exact-lookup results by phone
 * number, and the incoming list decides which numbers survive. Every merged contact list comes
 * back with registered contacts first, then sorted by lowercased local name. Call outcomes are
 * ordered newest first, and duplicates are collapsed to the highest revision per invitation.
 */
package app.superchat

import app.superchat.messaging.domain.CallOutcomeDto

/**
 * A registered contact is returned as is; any other contact loses its account fields and restarts
 * as Checking.
 */
internal fun AddressBookContact.asChecking(): AddressBookContact = if (registered) {
    this
} else {
    copy(
        registeredUserId = null,
        accountDisplayName = null,
        registrationState = ContactRegistrationState.Checking
    )
}

/**
 * Only a contact still in Checking is downgraded, so a lookup answer that has already arrived is
 * never overwritten.
 */
internal fun AddressBookContact.asTemporarilyUnavailable(): AddressBookContact =
    if (registrationState == ContactRegistrationState.Checking) {
        copy(
            registeredUserId = null,
            accountDisplayName = null,
            registrationState = ContactRegistrationState.TemporarilyUnavailable
        )
    } else {
        this
    }

/**
 * A known user ID forces Registered, and a Registered state with no ID becomes NotRegistered with
 * its account name dropped.
 */
internal fun AddressBookContact.withConsistentRegistrationState(): AddressBookContact = when {
    registeredUserId != null -> copy(registrationState = ContactRegistrationState.Registered)
    registrationState == ContactRegistrationState.Registered ->
        copy(accountDisplayName = null, registrationState = ContactRegistrationState.NotRegistered)
    else -> this
}

/**
 * The result holds exactly the refreshed entries, so numbers missing from refreshed are dropped.
 * The order of the when branches sets priority: the exact result wins for its number, then a
 * registered current entry, then the checking flag, then a current entry keeping its state.
 */
internal fun mergeAddressBookContacts(
    current: List<AddressBookContact>,
    refreshed: List<AddressBookContact>,
    checking: Boolean,
    exactResult: AddressBookContact?
): List<AddressBookContact> {
    // associateBy keeps the last entry when two current contacts share a phone number.
    val currentByPhone = current.associateBy { contact -> contact.phoneNumber }
    return refreshed.map { candidate ->
        val inFlightContact = currentByPhone[candidate.phoneNumber]
        when {
            exactResult?.phoneNumber == candidate.phoneNumber -> exactResult
            inFlightContact?.registered == true -> {
                // A registered entry is kept; only its local name is refreshed.
                inFlightContact.copy(localDisplayName = candidate.localDisplayName)
            }
            // Because this branch comes before the plain current-entry branch, unregistered known
            // numbers restart as Checking while a check runs.
            checking -> candidate.asChecking()
            inFlightContact != null -> {
                inFlightContact.copy(localDisplayName = candidate.localDisplayName)
            }
            else -> candidate
        }
    }.sortedContacts()
}

internal fun mergeDiscoveredContacts(
    current: List<AddressBookContact>,
    discovered: List<AddressBookContact>,
    exactResult: AddressBookContact?
): List<AddressBookContact> {
    val currentByPhone = current.associateBy { contact -> contact.phoneNumber }
    return discovered.map { candidate ->
        when {
            exactResult?.phoneNumber == candidate.phoneNumber -> exactResult
            // A candidate that carries a user ID becomes Registered regardless of the state it
            // arrived with.
            candidate.registeredUserId != null -> candidate.withConsistentRegistrationState()
            // An unchecked result keeps an already registered entry for the same number.
            candidate.registrationState == ContactRegistrationState.Unchecked -> {
                currentByPhone[candidate.phoneNumber]
                    ?.takeIf { it.registered }
                    ?.copy(localDisplayName = candidate.localDisplayName)
                    ?: candidate
            }
            else -> candidate.withConsistentRegistrationState()
        }
    }.sortedContacts()
}

/**
 * Only the entry with the same phone number is replaced, and it keeps the list's local display
 * name; if no number matches, the list is just re-sorted.
 */
internal fun mergeExactContact(
    contacts: List<AddressBookContact>,
    exact: AddressBookContact
): List<AddressBookContact> = contacts.map { contact ->
    if (contact.phoneNumber == exact.phoneNumber) {
        exact.copy(localDisplayName = contact.localDisplayName)
    } else {
        contact
    }
}.sortedContacts()

/**
 * Drops matches with [previousUserId] or the exact lookup's ID and, when the exact
 * lookup has an ID, puts its account first.
 */
internal fun mergeExactMatch(
    matches: List<DiscoveredContact>,
    exact: AddressBookContact,
    previousUserId: String?
): List<DiscoveredContact> {
    val withoutOld = matches.filterNot { match ->
        match.userId == previousUserId || match.userId == exact.registeredUserId
    }
    val userId = exact.registeredUserId ?: return withoutOld
    // The account name falls back to the local name when the lookup returned none.
    return listOf(
        DiscoveredContact(
            userId,
            exact.accountDisplayName ?: exact.localDisplayName,
            exact.localDisplayName
        )
    ) + withoutOld
}

/**
 * Descending on a Boolean puts true first, so registered contacts lead; sortedWith is stable, so
 * equal names keep their input order.
 */
private fun List<AddressBookContact>.sortedContacts(): List<AddressBookContact> {
    val registeredFirst = compareByDescending<AddressBookContact> { contact ->
        contact.registered
    }
    return sortedWith(registeredFirst.thenBy { contact ->
        contact.localDisplayName.lowercase()
    })
}

/**
 * Ties on creation time are broken by invitation ID in descending string order.
 */
internal fun List<CallOutcomeDto>.sortedCallOutcomes(): List<CallOutcomeDto> {
    val newestFirst = compareByDescending<CallOutcomeDto> { outcome ->
        outcome.createdAtEpochSeconds
    }
    return sortedWith(newestFirst.thenByDescending { outcome ->
        outcome.invitationId
    })
}

/**
 * The LinkedHashMap keeps each invitation at the position of its first appearance. An equal
 * revision replaces the earlier one, so the later item in the list wins. For example, revisions 2,
 * 1, 3 for one invitation leave revision 3.
 */
internal fun List<CallOutcomeDto>.highestRevisionPerInvitation(): List<CallOutcomeDto> {
    val latestByInvitation = LinkedHashMap<String, CallOutcomeDto>()
    for (outcome in this) {
        val existing = latestByInvitation[outcome.invitationId]
        // An older revision never replaces a newer one.
        if (existing != null && outcome.revision < existing.revision) {
            continue
        }
        latestByInvitation[outcome.invitationId] = outcome
    }
    return latestByInvitation.values.toList()
}

/**
 * The discovered account of a registered address-book contact, with its direct room when one exists.
 */
internal fun AddressBookContact.toDiscoveredContact(existingDirectRoomId: String?): DiscoveredContact =
    DiscoveredContact(
        checkNotNull(registeredUserId),
        accountDisplayName ?: localDisplayName,
        localDisplayName,
        existingDirectRoomId,
    )
