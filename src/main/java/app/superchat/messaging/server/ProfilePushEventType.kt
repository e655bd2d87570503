/*
 * Push event kinds, each with its lowercase wire string.
 */
package app.superchat.messaging.server

public enum class ProfilePushEventType(public val wireValue: String) {
    Message("message"),
    Mention("mention"),
    CallInvite("call_invite"),
    CallResponse("call_response"),
    PersonalReminder("personal_reminder"),
}
