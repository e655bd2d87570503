/*
 * Defines semantic color roles for error, destructive and missed-call styling on Android.
 */
package app.superchat

enum class AndroidSemanticColorRole {
    Error,
    ErrorContainer,
    Destructive,
    MissedCall,
}
