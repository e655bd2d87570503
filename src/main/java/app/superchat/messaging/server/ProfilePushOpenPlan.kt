/*
 * Event id, kind, target profile handle, and whether to activate exactly that profile.
 */
package app.superchat.messaging.server

public class ProfilePushOpenPlan(
    public val eventId: String,
    public val type: ProfilePushEventType,
    public val profileHandle: OpaqueProfileHandle,
    public val activateExactProfile: Boolean,
)
