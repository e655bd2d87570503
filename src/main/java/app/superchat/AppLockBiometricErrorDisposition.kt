/*
 * Two outcomes for a biometric error: offer PIN fallback, or stay locked.
 */
package app.superchat

internal sealed interface AppLockBiometricErrorDisposition {
    data object OfferPinFallback : AppLockBiometricErrorDisposition

    data object StayLocked : AppLockBiometricErrorDisposition
}
