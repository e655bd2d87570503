/*
 * The result of resolve: a full access context, or a denial with no detail.
 */
package app.superchat.messaging.server

sealed interface PrincipalResolution {
    data class Resolved(val context: PrincipalAccessContext) : PrincipalResolution
    data object Denied : PrincipalResolution
}
