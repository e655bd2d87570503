/*
 * Pool ids are 8 to 64 characters and may contain dots; tenant ids are 8 to 128 characters.
 */
package app.superchat.messaging.server

internal val CapacityPoolIdPattern = Regex("^[a-z0-9][a-z0-9._-]{7,63}$")

internal val ProfileCapacityTenantIdPattern = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
