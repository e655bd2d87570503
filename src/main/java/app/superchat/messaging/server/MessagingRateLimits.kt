/*
 * Default limits for each MessagingRateAction, each pairing an attempt count with a window length
 * in seconds.
 */
package app.superchat.messaging.server

/**
 * Every window is either 60 or 3,600 seconds: for example, SendMessage allows 120 attempts per 60
 * seconds, while CreateSafetyReport allows only 5 per hour.
 */
val DefaultMessagingRateLimitRules: Map<MessagingRateAction, MessagingRateLimitRule> =
    mapOf(
        MessagingRateAction.CreateRoom to MessagingRateLimitRule(20, 3_600),
        MessagingRateAction.SendMessage to MessagingRateLimitRule(120, 60),
        MessagingRateAction.MessageMutation to MessagingRateLimitRule(120, 60),
        MessagingRateAction.SearchMessages to MessagingRateLimitRule(30, 60),
        MessagingRateAction.BlockUser to MessagingRateLimitRule(30, 3_600),
        MessagingRateAction.CreateSafetyReport to MessagingRateLimitRule(5, 3_600),
        MessagingRateAction.CreateAttachmentUpload to MessagingRateLimitRule(30, 60),
        MessagingRateAction.CompleteAttachmentUpload to MessagingRateLimitRule(30, 60),
        MessagingRateAction.CallSignaling to MessagingRateLimitRule(120, 60),
    )
