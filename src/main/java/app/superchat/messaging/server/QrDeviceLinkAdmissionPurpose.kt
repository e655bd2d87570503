/*
 * Admission purposes; QrDeviceLinkPolicy.start denies every value except
 * ExistingAccountPhoneLogin.
 */
package app.superchat.messaging.server

enum class QrDeviceLinkAdmissionPurpose {
    ExistingAccountPhoneLogin,
    FirstRegistration,
    AccountRecovery,
    PhoneChange,
}
