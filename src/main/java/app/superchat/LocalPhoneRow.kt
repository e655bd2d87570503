package app.superchat

/**
 * One phone row of the device address book: the contact's name, the number as typed, and the
 * number as the contacts provider normalized it, when it did.
 */
data class LocalPhoneRow(
    val displayName: String,
    val rawPhoneNumber: String,
    val normalizedPhoneNumber: String?,
)
