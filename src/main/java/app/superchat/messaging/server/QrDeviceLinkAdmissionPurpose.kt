package app.superchat.messaging.server

/**
 * QrDeviceLinkPolicy.start denies every purpose except ExistingAccountPhoneLogin.
 */
internal enum class QrDeviceLinkAdmissionPurpose {
    ExistingAccountPhoneLogin,
    FirstRegistration,
    AccountRecovery,
    PhoneChange,
}
