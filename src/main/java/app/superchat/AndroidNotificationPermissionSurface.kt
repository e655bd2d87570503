/*
 * The three prompt states androidNotificationPermissionSurface chooses between.
 */
package app.superchat

internal enum class AndroidNotificationPermissionSurface {
    Hidden,
    Disclosure,
    SettingsGuidance,
}
