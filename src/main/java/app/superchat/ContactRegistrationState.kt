package app.superchat

/**
 * Registration check states; TemporarilyUnavailable stays distinct from NotRegistered.
 */
internal enum class ContactRegistrationState {
    Unchecked,
    Checking,
    Registered,
    NotRegistered,
    TemporarilyUnavailable,
    ;
}
