/*
 * The matches helper pairs each capacity class with exactly one of these environments.
 */
package app.superchat.messaging.server

enum class LiveKitCapacityEnvironment {
  PRODUCTION,
  NON_PRODUCTION_TEST,
  NON_PRODUCTION_STAGE,
}
