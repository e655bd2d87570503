/*
 * Pairs one profile-scoped resource kind with a container scope.
 */
package app.superchat.messaging.server

data class ProfileResourceBinding(
  val resource: ProfileScopedResource,
  val scope: ProfileContainerScope,
)
