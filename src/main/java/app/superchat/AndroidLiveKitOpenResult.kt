/*
 * Open outcomes. Tombstoned calls also report InvalidTicket.
 */
package app.superchat

enum class AndroidLiveKitOpenResult { Opened, AlreadyOpen, InvalidTicket, LaunchFailed }
