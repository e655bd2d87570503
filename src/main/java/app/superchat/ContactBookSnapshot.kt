package app.superchat

/**
 * One read of the address book: the contacts to show and the discovery candidates made from the
 * same rows.
 */
data class ContactBookSnapshot(
    val contacts: List<AddressBookContact>,
    val candidates: List<ContactDiscoveryCandidate>,
)
