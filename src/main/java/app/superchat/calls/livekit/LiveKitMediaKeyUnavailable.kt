package app.superchat.calls.livekit

/** Raised when an E2EE conversation has no valid media key for its call. */
class LiveKitMediaKeyUnavailable(message: String) : IllegalStateException(message)
