/*
 * Turns raw phone rows into normalized contacts with one entry per number, and for discovery into
 * capped candidates that each get a fresh lookup id. normalizedContacts keeps numbers in the order
 * they first appear, so create takes the first `limit` numbers in row order.
 */
package app.superchat

import java.util.UUID

object ContactDiscoveryCandidateFactory {
    const val MaxCandidatesPerRequest = 200
    const val MaxCandidatesPerDay = 2_000

    fun create(
        rows: List<LocalPhoneRow>,
        limit: Int = MaxCandidatesPerDay,
        lookupIdFactory: () -> String = { UUID.randomUUID().toString() }
    ): List<ContactDiscoveryCandidate> {
        // The limit must be between 1 and 2,000; for example, 2,500 distinct numbers are cut to
        // the first 2,000.
        require(limit in 1..MaxCandidatesPerDay) { "contact_discovery_limit_invalid" }
        return normalizedContacts(rows)
            .take(limit)
            .map { contact ->
                val lookupId = lookupIdFactory()
                require(RequestLocalIdPattern.matches(lookupId)) { "contact_discovery_lookup_id_invalid" }
                ContactDiscoveryCandidate(
                    lookupId = lookupId,
                    phoneNumber = contact.phoneNumber,
                    localDisplayName = contact.localDisplayName
                )
            }
            .also { candidates ->
                require(candidates.map { it.lookupId }.distinct().size == candidates.size) {
                    "contact_discovery_lookup_id_duplicate"
                }
            }
    }

    fun localContacts(rows: List<LocalPhoneRow>): List<AddressBookContact> = normalizedContacts(rows)

    private fun normalizedContacts(rows: List<LocalPhoneRow>): List<AddressBookContact> {
        val contacts = linkedMapOf<String, String>()
        rows.forEach { row ->
            val phoneNumber = RussianPhoneNumberNormalizer.normalize(row.normalizedPhoneNumber)
                ?: RussianPhoneNumberNormalizer.normalize(row.rawPhoneNumber)
                ?: return@forEach
            // Control characters are removed, the name is trimmed and capped at 120 characters,
            // and a placeholder is used if nothing remains.
            val displayName = row.displayName
                .filterNot(Char::isISOControl)
                .trim()
                .take(120)
                .ifEmpty { "Контакт" }
            val existing = contacts[phoneNumber]
            // A later real name replaces an earlier placeholder for the same number, but never
            // replaces another real name.
            if (existing == null || (existing == "Контакт" && displayName != "Контакт")) {
                contacts[phoneNumber] = displayName
            }
        }
        return contacts.map { (phoneNumber, displayName) ->
            AddressBookContact(
                localDisplayName = displayName,
                phoneNumber = phoneNumber
            )
        }
    }

}
