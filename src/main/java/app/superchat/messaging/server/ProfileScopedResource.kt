/*
 * Kinds of per-profile resource that a ProfileResourceBinding attaches to a scope.
 */
package app.superchat.messaging.server

enum class ProfileScopedResource {
  PROFILE_CREDENTIAL_VAULT,
  MESSAGE_CACHE,
  MESSAGE_OUTBOX,
  DRAFTS,
  MEDIA_CACHE,
  E2EE_KEY_VAULT,
  REALTIME_SESSION,
}
