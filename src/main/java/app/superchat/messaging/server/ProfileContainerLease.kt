/*
 * Ties resources to one fixed scope. canReuse needs a non-null binding, the identical resource
 * instance and an equal scope.
 */
package app.superchat.messaging.server

class ProfileContainerLease(val scope: ProfileContainerScope) {
    fun bind(resource: ProfileScopedResource): ProfileResourceBinding = ProfileResourceBinding(resource, scope)
    fun canReuse(resource: ProfileScopedResource, existing: ProfileResourceBinding?): Boolean = existing?.resource === resource && existing.scope == scope
}
