/*
 * Lists the two space product kinds, Personal and Corp.
 */
package app.superchat.messaging.server

enum class SpaceProduct {
    Personal,
    Corp,
}
