package app.superchat.messaging.server

/** Opaque session fence bound into every research launch grant. */
public data class ResearchLaunchSessionFence private constructor(public val value: String) {
    public companion object {
        /**
         * Returns null when the value fails ResearchLaunchOpaqueId matching; the constructor
         * itself is private.
         */
        public fun parse(value: String): ResearchLaunchSessionFence? =
            value.takeIf(ResearchLaunchOpaqueId::matches)?.let(::ResearchLaunchSessionFence)
    }
}
