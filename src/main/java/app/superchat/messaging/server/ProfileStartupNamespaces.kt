/*
 * Holds the four namespace handles a profile needs at startup: message cache, credential vault,
 * outbox and drafts. handle maps a ProfileScopedResource to one of them. matches tests the handles
 * against a set recomputed from a binding digest and generation, so the equals defined here
 * decides whether stored handles are still current. toString hides every handle.
 */
package app.superchat.messaging.server

public class ProfileStartupNamespaces internal constructor(
    public val messageCache: ProfileStartupNamespaceHandle,
    public val sessionVault: ProfileStartupNamespaceHandle,
    public val outbox: ProfileStartupNamespaceHandle,
    public val drafts: ProfileStartupNamespaceHandle,
) {
    /**
     * The when has no else branch, so a new ProfileScopedResource constant must be mapped here, to
     * a handle or to null, before this compiles.
     */
    public fun handle(resource: ProfileScopedResource): ProfileStartupNamespaceHandle? = when (resource) {
        ProfileScopedResource.MESSAGE_CACHE -> messageCache
        ProfileScopedResource.PROFILE_CREDENTIAL_VAULT -> sessionVault
        ProfileScopedResource.MESSAGE_OUTBOX -> outbox
        ProfileScopedResource.DRAFTS -> drafts
        ProfileScopedResource.MEDIA_CACHE,
        ProfileScopedResource.E2EE_KEY_VAULT,
        ProfileScopedResource.REALTIME_SESSION,
        -> null
    }

    // Every handle needs an opaque, distinct digest and the set must equal the one derived from the binding.
    internal fun matches(
        profileBindingDigestSha256: String,
        profileGeneration: Long,
    ): Boolean {
        // The checks short-circuit in order: if outbox and drafts share a digest, distinct()
        // leaves 3 of 4 and the recomputation never runs.
        val handles = listOf(messageCache, sessionVault, outbox, drafts)
        return handles.all { handle -> ProfileStartupOpaqueDigest.matches(handle.digestSha256) } &&
            handles.map(ProfileStartupNamespaceHandle::digestSha256).distinct().size == handles.size &&
            this == profileStartupNamespaces(profileBindingDigestSha256, profileGeneration)
    }

    override fun equals(other: Any?): Boolean =
        other is ProfileStartupNamespaces &&
            messageCache == other.messageCache &&
            sessionVault == other.sessionVault &&
            outbox == other.outbox &&
            drafts == other.drafts

    override fun hashCode(): Int {
        var result = messageCache.hashCode()
        result = 31 * result + sessionVault.hashCode()
        result = 31 * result + outbox.hashCode()
        result = 31 * result + drafts.hashCode()
        return result
    }

    override fun toString(): String = "ProfileStartupNamespaces(REDACTED)"
}
