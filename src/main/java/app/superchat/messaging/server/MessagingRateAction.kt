package app.superchat.messaging.server

/**
 * Enumerates the messaging operations that rate handling tells apart.
 */
enum class MessagingRateAction {
    CreateRoom,
    SendMessage,
    MessageMutation,
    SearchMessages,
    BlockUser,
    CreateSafetyReport,
    CreateAttachmentUpload,
    CompleteAttachmentUpload,
    CallSignaling,
}
