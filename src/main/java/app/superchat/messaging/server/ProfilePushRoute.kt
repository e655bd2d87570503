/*
 * Binds a profile handle and a session fence to a generation and a container scope; the state
 * defaults to Enabled.
 */
package app.superchat.messaging.server

public class ProfilePushRoute(
    public val profileHandle: OpaqueProfileHandle,
    public val sessionFence: OpaquePushSessionFence,
    public val generation: Long,
    public val scope: ProfileContainerScope,
    public val state: ProfilePushRouteState = ProfilePushRouteState.Enabled,
)
