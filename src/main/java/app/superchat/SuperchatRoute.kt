/*
 * Declares the fixed set of three routes: Chats, Appearance and Privacy.
 */
package app.superchat

enum class SuperchatRoute { Chats, Appearance, Privacy }
