/*
 * Names the two encryption modes that a LiveKit call plan can use.
 */
package app.superchat.calls.livekit

enum class LiveKitMediaEncryptionMode { TRANSPORT_ONLY, END_TO_END_ENCRYPTED }
