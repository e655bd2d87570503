/*
 * Groups a profile-scoped resource with its binding domain, four storage root names and a
 * plaintext size limit.
 */
package app.superchat

import app.superchat.messaging.server.ProfileScopedResource

internal data class AndroidEncryptedProfileBlobLayout(
    val resource: ProfileScopedResource,
    val bindingDomain: String,
    val storageRootName: String,
    val blockRootName: String,
    val quarantineRootName: String,
    val journalRootName: String,
    val maximumPlaintextBytes: Int,
)
