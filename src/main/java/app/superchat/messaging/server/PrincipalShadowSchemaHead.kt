/*
 * Schema head values; the readiness policy passes this check only for V063.
 */
package app.superchat.messaging.server

enum class PrincipalShadowSchemaHead {
    V061,
    V062,
    V063,
    OTHER,
}
