/*
 * Checks how address-book rows become discovery candidates, and how a contact's avatar label is
 * chosen.
 */
package app.superchat

import org.junit.Assert.assertEquals
import org.junit.Test

class ContactDiscoveryCandidatesTest {
    @Test
    fun addressBookRowsBecomeOneCandidatePerRussianNumber() {
        // The blank-named row and Анна's row both give +79123456789, so only Анна's is kept. A
        // bare ten-digit number gets +7, while the extension with no number and the foreign number
        // drop out.
        val rows = listOf(
            LocalPhoneRow(displayName = "", rawPhoneNumber = "8 (912) 345-67-89", normalizedPhoneNumber = null),
            LocalPhoneRow(displayName = "Анна", rawPhoneNumber = "+7 912 345 67 89", normalizedPhoneNumber = "+79123456789"),
            LocalPhoneRow(displayName = "Борис", rawPhoneNumber = "9161234567", normalizedPhoneNumber = null),
            LocalPhoneRow(displayName = "Офис", rawPhoneNumber = "доб. 123", normalizedPhoneNumber = null),
            LocalPhoneRow(displayName = "Берлин", rawPhoneNumber = "+49 30 1234567", normalizedPhoneNumber = "+49301234567"),
        )
        var next = 0
        // lookupIdFactory is a counter called once per kept candidate, in order, which gives
        // lookup-0 and lookup-1.
        val candidates = ContactDiscoveryCandidateFactory.create(rows, lookupIdFactory = { "lookup-${next++}" })

        assertEquals(listOf("+79123456789" to "Анна", "+79161234567" to "Борис"), candidates.map { it.phoneNumber to it.localDisplayName })
        assertEquals(listOf("lookup-0", "lookup-1"), candidates.map { it.lookupId })
        // A name made only of a phone number gets #. A two-word name gets the first letter of each
        // word.
        assertEquals("#", addressBookContactPresentation(AddressBookContact("8 912 345-67-89", "+79123456789")).avatarLabel)
        assertEquals("БЛ", addressBookContactPresentation(AddressBookContact("Борис Лебедев", "+79161234567")).avatarLabel)
    }
}
