/*
 * Suspending lookup that returns a PrincipalShadowRead for a request, or null.
 */
package app.superchat.messaging.server

interface PrincipalShadowStore {
    suspend fun load(request: PrincipalShadowReadRequest): PrincipalShadowRead?
}
