/*
 * Chooses which notification-permission prompt to show, and allows the system request only from
 * the disclosure surface after an explicit user action.
 */
package app.superchat

internal fun androidNotificationPermissionSurface(
    pushEnabled: Boolean,
    apiLevel: Int,
    signedIn: Boolean,
    permissionGranted: Boolean,
    requestedBefore: Boolean,
    dismissedForSession: Boolean,
): AndroidNotificationPermissionSurface {
    // Android below API 33 has no runtime notification permission, so every such case stays
    // hidden.
    if (!pushEnabled || apiLevel < 33 || !signedIn || permissionGranted || dismissedForSession) {
        return AndroidNotificationPermissionSurface.Hidden
    }
    return if (requestedBefore) {
        AndroidNotificationPermissionSurface.SettingsGuidance
    } else {
        AndroidNotificationPermissionSurface.Disclosure
    }
}

internal fun shouldLaunchNotificationPermissionRequest(
    surface: AndroidNotificationPermissionSurface,
    explicitUserAction: Boolean,
): Boolean = explicitUserAction &&
    surface == AndroidNotificationPermissionSurface.Disclosure
