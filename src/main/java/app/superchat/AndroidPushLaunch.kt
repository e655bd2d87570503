/*
 * Identifies a push launch by event id and an optional call action, where null means a plain open.
 */
package app.superchat

data class AndroidPushLaunch(val eventId: String, val callAction: String? = null)
