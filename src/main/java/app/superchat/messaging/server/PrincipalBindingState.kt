/*
 * Whether a principal binding is still in force or has been revoked.
 */
package app.superchat.messaging.server

enum class PrincipalBindingState { Active, Revoked }
