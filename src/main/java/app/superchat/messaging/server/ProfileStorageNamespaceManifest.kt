/*
 * Wraps one stored namespace as listed in a profile storage inventory.
 */
package app.superchat.messaging.server

data class ProfileStorageNamespaceManifest(
    val namespace: ProfileStorageNamespace
)
