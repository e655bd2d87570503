/*
 * Declares the persistence contract that the messaging server calls for every stateful operation:
 * directory and tenant administration, rooms, messages, attachments, device keys, moderation,
 * privacy requests and calls. Every member is a suspend function. All of them take the acting
 * MessagingIdentity first, except the call-conference reconcile methods and
 * observeCallConferencePresent, which take a CallConferenceBinding instead. Where time matters,
 * callers pass epoch-second Long values such as nowEpochSeconds and leaseUntilEpochSeconds.
 * Background work repeats one shape: a claim method taking now, a lease end, a workerId and a
 * limit returns a batch, and matching complete and retry methods take each item's id back, usually
 * with the workerId.
 */
package app.superchat.messaging.server

import app.superchat.messaging.AcknowledgeMlsControlRequest
import app.superchat.messaging.ClaimKeyPackagesRequest
import app.superchat.messaging.ClaimedKeyPackagesResponse
import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.DeviceRegistryEntryDto
import app.superchat.messaging.DeviceRegistryResponse
import app.superchat.messaging.MessagingWebSessionBindingDto
import app.superchat.messaging.MlsControlAcknowledgementDto
import app.superchat.messaging.MlsControlInboxPage
import app.superchat.messaging.MlsControlMessageDto
import app.superchat.messaging.PublishMlsControlMessageRequest
import app.superchat.messaging.domain.AbortEncryptionPreparationRequest
import app.superchat.messaging.domain.ActivateEncryptionRequest
import app.superchat.messaging.domain.AddRoomMemberRequest
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentObjectVerification
import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.CallAction
import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.CallOutcomePage
import app.superchat.messaging.domain.CallOutcomeState
import app.superchat.messaging.domain.CallSessionDto
import app.superchat.messaging.domain.ConfirmEncryptionReadyRequest
import app.superchat.messaging.domain.CreateAttachmentUploadRequest
import app.superchat.messaging.domain.CreateMessageReminderRequest
import app.superchat.messaging.domain.CreateModerationAppealRequest
import app.superchat.messaging.domain.CreateModerationSanctionRequest
import app.superchat.messaging.domain.CreatePollRequest
import app.superchat.messaging.domain.CreatePrivacyRequest
import app.superchat.messaging.domain.CreateRoomRequest
import app.superchat.messaging.domain.CreateSafetyReportRequest
import app.superchat.messaging.domain.CreateTenantInvitationRequest
import app.superchat.messaging.domain.DecideModerationAppealRequest
import app.superchat.messaging.domain.DecidePrivacyRequest
import app.superchat.messaging.domain.DirectoryPage
import app.superchat.messaging.domain.DirectoryUserDto
import app.superchat.messaging.domain.DisappearingMessagePolicyDto
import app.superchat.messaging.domain.EditMessageRequest
import app.superchat.messaging.domain.ForwardMessageRequest
import app.superchat.messaging.domain.MemberDto
import app.superchat.messaging.domain.MemberRole
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.MessagePage
import app.superchat.messaging.domain.MessageSearchPage
import app.superchat.messaging.domain.ModerateSafetyReportRequest
import app.superchat.messaging.domain.ModerationAppealDto
import app.superchat.messaging.domain.ModerationAppealPage
import app.superchat.messaging.domain.ModerationReportDetailDto
import app.superchat.messaging.domain.ModerationReportPage
import app.superchat.messaging.domain.ModerationReportSummaryDto
import app.superchat.messaging.domain.ModerationSanctionDto
import app.superchat.messaging.domain.PendingAttachmentDto
import app.superchat.messaging.domain.PersonalReminderDto
import app.superchat.messaging.domain.PersonalReminderPage
import app.superchat.messaging.domain.PrepareEncryptionRequest
import app.superchat.messaging.domain.PrivacyRequestDto
import app.superchat.messaging.domain.PrivacyRequestPage
import app.superchat.messaging.domain.PrivacyRequestStatus
import app.superchat.messaging.domain.PushEndpointDto
import app.superchat.messaging.domain.PushEventDto
import app.superchat.messaging.domain.RegisterPushEndpointRequest
import app.superchat.messaging.domain.ReportCallOutcomeRequest
import app.superchat.messaging.domain.RevokeModerationSanctionRequest
import app.superchat.messaging.domain.RoomDetailsDto
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomListResponse
import app.superchat.messaging.domain.SafetyReportDto
import app.superchat.messaging.domain.SafetyReportStatus
import app.superchat.messaging.domain.ScheduleMessageRequest
import app.superchat.messaging.domain.ScheduledMessageDto
import app.superchat.messaging.domain.ScheduledMessagePage
import app.superchat.messaging.domain.SendMessageRequest
import app.superchat.messaging.domain.TenantAdminEventPage
import app.superchat.messaging.domain.TenantInvitationDto
import app.superchat.messaging.domain.TenantInvitationPage
import app.superchat.messaging.domain.TenantSettingsDto
import app.superchat.messaging.domain.TenantUserDto
import app.superchat.messaging.domain.TenantUserPage
import app.superchat.messaging.domain.ThreadSubscriptionDto
import app.superchat.messaging.domain.UpdateMessageReminderRequest
import app.superchat.messaging.domain.UpdateRoomRequest
import app.superchat.messaging.domain.UpdateTenantAccessModeRequest
import app.superchat.messaging.domain.UpdateTenantUserStatusRequest
import app.superchat.messaging.domain.VotePollRequest

/**
 * Messaging persistence boundary.
 *
 * Production implementations must enforce tenant isolation and room authorization in SQL or a
 * repository wrapper. Authentication middleware only authenticates identity material; it never
 * proves that an actor belongs to a room.
 */
interface MessagingRepository {
    /**
     * Builds the caller's DirectoryUserDto from the identity alone, with no request object. Every
     * field it stores must therefore come from MessagingIdentity.
     */
    suspend fun recordIdentity(identity: MessagingIdentity): DirectoryUserDto

    /**
     * query defaults to null and limit to 50, so implementations must accept a search with no
     * text. The DirectoryPage wrapper lets paging data travel with the rows.
     */
    suspend fun searchDirectory(
        identity: MessagingIdentity,
        query: String? = null,
        limit: Int = 50,
    ): DirectoryPage

    /**
     * Returns the created block as a BlockedUserDto. unblockUser returns nothing, so blockedUsers
     * is the way to observe the resulting set.
     */
    suspend fun blockUser(identity: MessagingIdentity, targetUserId: String): BlockedUserDto

    /**
     * Returns Unit, so an implementation can only report a failed unblock by throwing.
     */
    suspend fun unblockUser(identity: MessagingIdentity, targetUserId: String)

    suspend fun blockedUsers(identity: MessagingIdentity): List<BlockedUserDto>

    /**
     * limit has no default here, unlike searchDirectory, so every caller must choose a page size.
     */
    suspend fun tenantUsers(identity: MessagingIdentity, limit: Int): TenantUserPage

    /**
     * Returns a non-null TenantUserDto, so a user id that cannot be updated can only surface as an
     * exception.
     */
    suspend fun updateTenantUserStatus(
        identity: MessagingIdentity,
        userId: String,
        request: UpdateTenantUserStatusRequest,
    ): TenantUserDto

    suspend fun tenantInvitations(identity: MessagingIdentity, limit: Int): TenantInvitationPage

    /**
     * nowEpochSeconds is supplied by the caller, so the invitation's timestamps use the same clock
     * as the rest of the request.
     */
    suspend fun createTenantInvitation(
        identity: MessagingIdentity,
        request: CreateTenantInvitationRequest,
        nowEpochSeconds: Long,
    ): TenantInvitationDto

    /**
     * Requires a reasonCode and returns the revoked TenantInvitationDto rather than Unit, so the
     * caller can show the invitation's final state.
     */
    suspend fun revokeTenantInvitation(
        identity: MessagingIdentity,
        invitationId: String,
        reasonCode: String,
    ): TenantInvitationDto

    suspend fun tenantSettings(identity: MessagingIdentity): TenantSettingsDto

    /**
     * Takes an UpdateTenantAccessModeRequest but returns the whole TenantSettingsDto, the same
     * type tenantSettings reads. A caller therefore sees every setting after the change without a
     * second read.
     */
    suspend fun updateTenantSettings(
        identity: MessagingIdentity,
        request: UpdateTenantAccessModeRequest,
    ): TenantSettingsDto

    /**
     * Like tenantUsers and tenantInvitations, this needs an explicit limit.
     */
    suspend fun tenantAdminEvents(
        identity: MessagingIdentity,
        limit: Int,
    ): TenantAdminEventPage

    /**
     * search defaults to null, and the same RoomListResponse wrapper comes back for filtered and
     * unfiltered calls.
     */
    suspend fun listRooms(
        identity: MessagingIdentity,
        search: String? = null,
    ): RoomListResponse

    /**
     * Returns the summary RoomDto, whereas the membership and settings mutations below return
     * RoomDetailsDto.
     */
    suspend fun createRoom(
        identity: MessagingIdentity,
        request: CreateRoomRequest,
    ): RoomDto

    /**
     * A thread subscription is keyed by room id plus thread root message id, not by message id
     * alone.
     */
    suspend fun threadSubscription(
        identity: MessagingIdentity,
        roomId: String,
        threadRootMessageId: String,
    ): ThreadSubscriptionDto

    /**
     * subscribed gives the target state explicitly. The returned ThreadSubscriptionDto lets a
     * caller render the result without calling threadSubscription again.
     */
    suspend fun updateThreadSubscription(
        identity: MessagingIdentity,
        roomId: String,
        threadRootMessageId: String,
        subscribed: Boolean,
    ): ThreadSubscriptionDto

    /**
     * Stores the caller's muted flag for one room. It returns RoomDto rather than RoomDetailsDto,
     * matching the entries in listRooms.
     */
    suspend fun updateRoomPreferences(
        identity: MessagingIdentity,
        roomId: String,
        muted: Boolean,
    ): RoomDto

    /**
     * The nullable RoomDetailsDto lets an implementation report a room it will not return without
     * throwing. The mutating room methods below all return non-null details.
     */
    suspend fun roomDetails(
        identity: MessagingIdentity,
        roomId: String,
    ): RoomDetailsDto?

    suspend fun updateRoom(
        identity: MessagingIdentity,
        roomId: String,
        request: UpdateRoomRequest,
    ): RoomDetailsDto

    /**
     * role is a MemberRole enum value, so only roles that enum defines can be assigned.
     */
    suspend fun updateRoomMemberRole(
        identity: MessagingIdentity,
        roomId: String,
        userId: String,
        role: MemberRole,
    ): RoomDetailsDto

    /**
     * The member to add travels in AddRoomMemberRequest. removeRoomMember instead takes the user
     * id directly.
     */
    suspend fun addRoomMember(
        identity: MessagingIdentity,
        roomId: String,
        request: AddRoomMemberRequest,
    ): RoomDetailsDto

    suspend fun removeRoomMember(
        identity: MessagingIdentity,
        roomId: String,
        userId: String,
    ): RoomDetailsDto

    /**
     * Takes no user id: the departing member is the identity itself, in contrast with
     * removeRoomMember.
     */
    suspend fun leaveRoom(
        identity: MessagingIdentity,
        roomId: String,
    ): RoomDetailsDto

    /**
     * expiresAtEpochSeconds is computed by the caller and handed in with the upload request.
     * claimExpiredAttachmentUploads later takes a nowEpochSeconds to collect uploads for cleanup.
     */
    suspend fun createAttachmentUpload(
        identity: MessagingIdentity,
        roomId: String,
        request: CreateAttachmentUploadRequest,
        expiresAtEpochSeconds: Long,
    ): PendingAttachmentDto

    /** Return the posting member's attachment for upload completion or retry. */
    suspend fun attachmentForUploadCompletion(
        identity: MessagingIdentity,
        roomId: String,
        attachmentId: String,
    ): PendingAttachmentDto

    /**
     * Atomically lease a permitted pending upload for physical object verification.
     *
     * Only one caller can hold the lease at a time. Expired and rejected uploads return `null`;
     * callers must not infer success from a null response.
     */
    suspend fun claimAttachmentForUploadCompletion(
        identity: MessagingIdentity,
        roomId: String,
        attachmentId: String,
    ): PendingAttachmentDto?

    /** Promote an already verified object under the caller's active room membership. */
    suspend fun completeAttachmentUpload(
        identity: MessagingIdentity,
        roomId: String,
        attachmentId: String,
        verification: AttachmentObjectVerification,
    ): PendingAttachmentDto

    /** Record an authorized rejection without exposing the stored object key. */
    suspend fun rejectAttachmentUpload(
        identity: MessagingIdentity,
        roomId: String,
        attachmentId: String,
        reasonCode: String,
    ): PendingAttachmentDto

    /**
     * Returns Unit, so failure can only be signalled by throwing. scanLeaseToken defaults to null,
     * so the same method serves calls made with or without a token.
     */
    suspend fun retryAttachmentInspection(
        identity: MessagingIdentity,
        roomId: String,
        attachmentId: String,
        scanLeaseToken: String? = null,
    )

    /**
     * Unlike the upload methods it takes no roomId, so the attachment id alone must identify the
     * object. The nullable result covers attachments that are not returned.
     */
    suspend fun attachmentForDownload(
        identity: MessagingIdentity,
        attachmentId: String,
    ): PendingAttachmentDto?

    suspend fun prepareEncryption(
        identity: MessagingIdentity,
        roomId: String,
        request: PrepareEncryptionRequest,
    ): RoomDto

    /**
     * Each encryption step (prepare, confirm ready, abort, activate) takes its own request type
     * and returns the updated RoomDto. A caller can follow the room's encryption state after every
     * transition.
     */
    suspend fun confirmEncryptionReady(
        identity: MessagingIdentity,
        roomId: String,
        request: ConfirmEncryptionReadyRequest,
    ): RoomDto

    /**
     * Abort returns a RoomDto like the forward steps, so a caller can show the room after backing
     * out of preparation.
     */
    suspend fun abortEncryptionPreparation(
        identity: MessagingIdentity,
        roomId: String,
        request: AbortEncryptionPreparationRequest,
    ): RoomDto

    /**
     * Activation is a separate call from confirmEncryptionReady, with its own
     * ActivateEncryptionRequest.
     */
    suspend fun activateEncryption(
        identity: MessagingIdentity,
        roomId: String,
        request: ActivateEncryptionRequest,
    ): RoomDto

    /**
     * Publishes one device's public bundle for the caller. listOwnDevices, revokeOwnDevice and
     * revokeOwnWebSession all report entries as DeviceRegistryEntryDto.
     */
    suspend fun publishDeviceBundle(
        identity: MessagingIdentity,
        bundle: DevicePublicBundleDto,
    ): DeviceRegistryEntryDto

    suspend fun listOwnDevices(identity: MessagingIdentity): DeviceRegistryResponse

    /**
     * Only a deviceId is given beside the identity, so the lookup is scoped to the caller by
     * signature. A null return covers an id that yields no entry.
     */
    suspend fun revokeOwnDevice(
        identity: MessagingIdentity,
        deviceId: String,
    ): DeviceRegistryEntryDto?

    suspend fun revokeOwnWebSession(
        identity: MessagingIdentity,
        webSessionId: String,
    ): DeviceRegistryEntryDto?

    suspend fun ownWebSessionAuthenticationBinding(
        identity: MessagingIdentity,
        webSessionId: String,
    ): String?

    suspend fun resolveOwnWebSessionBinding(
        identity: MessagingIdentity,
        proposedWebSessionId: String,
        proposedBrowserInstallationId: String,
    ): MessagingWebSessionBindingDto

    /**
     * Returns Unit, so a failed check can only be signalled by throwing. requireBound defaults to
     * false, making the bound-session requirement opt-in per call.
     */
    suspend fun requireActiveWebSession(
        identity: MessagingIdentity,
        requireBound: Boolean = false,
    )

    /**
     * Same Unit-returning check style as requireActiveWebSession, but scoped to one room.
     */
    suspend fun requireRealtimePublicationAllowed(
        identity: MessagingIdentity,
        roomId: String,
    )

    /**
     * Room-scoped: the room id is passed separately from the ClaimKeyPackagesRequest body.
     */
    suspend fun claimRoomKeyPackages(
        identity: MessagingIdentity,
        roomId: String,
        request: ClaimKeyPackagesRequest,
    ): ClaimedKeyPackagesResponse

    /**
     * Returns a List rather than a single message, so one publish call can yield several stored
     * control messages.
     */
    suspend fun publishMlsControlMessage(
        identity: MessagingIdentity,
        roomId: String,
        request: PublishMlsControlMessageRequest,
    ): List<MlsControlMessageDto>

    /**
     * Pages one device's inbox by sequence number. afterSequence defaults to 0L and limit to 100;
     * for example, afterSequence = 42 asks for entries after sequence 42.
     */
    suspend fun listMlsControlInbox(
        identity: MessagingIdentity,
        roomId: String,
        deviceId: String,
        afterSequence: Long = 0L,
        limit: Int = 100,
    ): MlsControlInboxPage

    /**
     * Acknowledgement is room-scoped and request-based, returning an MlsControlAcknowledgementDto
     * rather than Unit.
     */
    suspend fun acknowledgeMlsControl(
        identity: MessagingIdentity,
        roomId: String,
        request: AcknowledgeMlsControlRequest,
    ): MlsControlAcknowledgementDto

    /**
     * Claim step for sending scheduled messages: it takes now, a lease end, a workerId and a
     * limit, and returns ScheduledMessageJob items. completeScheduledMessage and
     * retryScheduledMessage take a workerId back with each job id.
     */
    suspend fun claimDueScheduledMessages(
        identity: MessagingIdentity,
        nowEpochSeconds: Long,
        leaseUntilEpochSeconds: Long,
        workerId: String,
        limit: Int,
    ): List<ScheduledMessageJob>

    /**
     * A separate claim stage for scheduled messages that returns ScheduledMessagePublication
     * rather than ScheduledMessageJob. It pairs with completeScheduledMessagePublication and
     * retryScheduledMessagePublication.
     */
    suspend fun claimScheduledMessagePublications(
        identity: MessagingIdentity,
        nowEpochSeconds: Long,
        leaseUntilEpochSeconds: Long,
        workerId: String,
        limit: Int,
    ): List<ScheduledMessagePublication>

    /**
     * Returns Unit; the workerId accompanies the id so completion is tied to a claiming worker.
     */
    suspend fun completeScheduledMessagePublication(
        identity: MessagingIdentity,
        scheduledMessageId: String,
        workerId: String,
    )

    /**
     * Unlike retryScheduledMessage, this retry carries no failure code or terminal flag, only the
     * next attempt time.
     */
    suspend fun retryScheduledMessagePublication(
        identity: MessagingIdentity,
        scheduledMessageId: String,
        nextAttemptAtEpochSeconds: Long,
        workerId: String,
    )

    /**
     * sentMessageId links the scheduled entry to the message actually created for it.
     */
    suspend fun completeScheduledMessage(
        identity: MessagingIdentity,
        scheduledMessageId: String,
        sentMessageId: String,
        workerId: String,
    )

    /**
     * terminal lets a worker end retries. nextAttemptAtEpochSeconds is still a required Long, so
     * callers must pass a value even when terminal is true.
     */
    suspend fun retryScheduledMessage(
        identity: MessagingIdentity,
        scheduledMessageId: String,
        nextAttemptAtEpochSeconds: Long,
        failureCode: String,
        terminal: Boolean,
        workerId: String,
    )

    /**
     * The Int result gives the caller a count to compare with limit when deciding whether to call
     * again.
     */
    suspend fun purgeTerminalScheduledMessages(
        identity: MessagingIdentity,
        olderThanEpochSeconds: Long,
        limit: Int,
    ): Int

    /**
     * A reminder hangs off a message through both room id and message id. nowEpochSeconds comes
     * from the caller rather than from the repository.
     */
    suspend fun createMessageReminder(
        identity: MessagingIdentity,
        roomId: String,
        messageId: String,
        request: CreateMessageReminderRequest,
        nowEpochSeconds: Long,
    ): PersonalReminderDto

    /**
     * limit defaults to 50, matching searchDirectory and listMessages.
     */
    suspend fun listPersonalReminders(
        identity: MessagingIdentity,
        limit: Int = 50,
    ): PersonalReminderPage

    /**
     * Updates take nowEpochSeconds like creation, so both paths see the caller's clock.
     */
    suspend fun updatePersonalReminder(
        identity: MessagingIdentity,
        reminderId: String,
        request: UpdateMessageReminderRequest,
        nowEpochSeconds: Long,
    ): PersonalReminderDto

    /**
     * The nullable return lets cancellation report a reminder that yields no entry without
     * throwing.
     */
    suspend fun cancelPersonalReminder(
        identity: MessagingIdentity,
        reminderId: String,
    ): PersonalReminderDto?

    suspend fun claimDuePersonalReminders(
        identity: MessagingIdentity,
        nowEpochSeconds: Long,
        leaseUntilEpochSeconds: Long,
        workerId: String,
        limit: Int,
    ): List<PersonalReminderDelivery>

    suspend fun completePersonalReminder(
        identity: MessagingIdentity,
        reminderId: String,
        workerId: String,
    )

    /**
     * Same failureCode and terminal shape as retryScheduledMessage, applied to reminders.
     */
    suspend fun retryPersonalReminder(
        identity: MessagingIdentity,
        reminderId: String,
        nextAttemptAtEpochSeconds: Long,
        failureCode: String,
        terminal: Boolean,
        workerId: String,
    )

    /**
     * Mirrors purgeTerminalScheduledMessages for reminders, returning an Int count.
     */
    suspend fun purgeTerminalPersonalReminders(
        identity: MessagingIdentity,
        olderThanEpochSeconds: Long,
        limit: Int,
    ): Int

    /**
     * Unlike the other claim methods, this takes no lease end or workerId.
     * finalizeAttachmentDeletion then takes each attachment id once cleanup has run.
     */
    suspend fun claimExpiredAttachmentUploads(
        identity: MessagingIdentity,
        nowEpochSeconds: Long,
        limit: Int,
    ): List<PendingAttachmentDto>

    /** Idempotently remove the exact attachment bytes after cleanup succeeded. */
    suspend fun finalizeAttachmentDeletion(
        identity: MessagingIdentity,
        attachmentId: String,
    )

    suspend fun registerPushEndpoint(
        identity: MessagingIdentity,
        request: RegisterPushEndpointRequest,
    ): PushEndpointDto

    /**
     * Disables by deviceId, so an endpoint is addressed by its device. retryPushDelivery can also
     * disable one through its disableEndpoint flag.
     */
    suspend fun disablePushEndpoint(
        identity: MessagingIdentity,
        deviceId: String,
    ): PushEndpointDto?

    suspend fun claimDueMessageExpiries(
        identity: MessagingIdentity,
        nowEpochSeconds: Long,
        leaseUntilEpochSeconds: Long,
        workerId: String,
        limit: Int,
    ): List<MessageExpiryJob>

    /**
     * Returns a Boolean rather than Unit, so the caller learns the outcome of the completion. The
     * eventId given here is the key that completeMessageExpiryPublication and
     * retryMessageExpiryPublication later take.
     */
    suspend fun completeMessageExpiry(
        identity: MessagingIdentity,
        job: MessageExpiryJob,
        eventId: String,
        nowEpochSeconds: Long,
    ): Boolean

    /**
     * Takes the whole MessageExpiryJob rather than just an id, plus a failure code and next
     * attempt time. There is no terminal flag here.
     */
    suspend fun retryMessageExpiry(
        identity: MessagingIdentity,
        job: MessageExpiryJob,
        nextAttemptAtEpochSeconds: Long,
        failureCode: String,
    )

    /**
     * Claim stage for publishing expiries, returning MessageExpiryPublication items that are later
     * completed or retried by eventId.
     */
    suspend fun claimMessageExpiryPublications(
        identity: MessagingIdentity,
        nowEpochSeconds: Long,
        leaseUntilEpochSeconds: Long,
        workerId: String,
        limit: Int,
    ): List<MessageExpiryPublication>

    /**
     * Returns a Set, so each recipient user id appears at most once however it was found.
     */
    suspend fun messageExpiryRecipientUserIds(
        identity: MessagingIdentity,
        roomId: String,
    ): Set<String>

    /**
     * Keyed by the eventId chosen in completeMessageExpiry, together with the claiming workerId.
     */
    suspend fun completeMessageExpiryPublication(
        identity: MessagingIdentity,
        eventId: String,
        workerId: String,
    )

    /**
     * Retries a publication with only a next attempt time; unlike retryMessageExpiry, no failure
     * code is recorded.
     */
    suspend fun retryMessageExpiryPublication(
        identity: MessagingIdentity,
        eventId: String,
        nextAttemptAtEpochSeconds: Long,
        workerId: String,
    )

    /**
     * A null policy is a valid value: updateDisappearingMessagePolicy both accepts and returns
     * DisappearingMessagePolicyDto?.
     */
    suspend fun disappearingMessagePolicy(
        identity: MessagingIdentity,
        roomId: String,
    ): DisappearingMessagePolicyDto?

    suspend fun updateDisappearingMessagePolicy(
        identity: MessagingIdentity,
        roomId: String,
        policy: DisappearingMessagePolicyDto?,
    ): DisappearingMessagePolicyDto?

    suspend fun claimPushDeliveries(
        identity: MessagingIdentity,
        nowEpochSeconds: Long,
        leaseUntilEpochSeconds: Long,
        workerId: String,
        limit: Int,
    ): List<PushDelivery>

    /**
     * personalReminderDelivery defaults to false. The flag lets one method complete both ordinary
     * push deliveries and reminder deliveries from claimDuePersonalReminders.
     */
    suspend fun completePushDelivery(
        identity: MessagingIdentity,
        deliveryId: String,
        claimWorkerId: String,
        personalReminderDelivery: Boolean = false,
    )

    /**
     * disableEndpoint lets a failed delivery also turn off its endpoint in the same call.
     * expectedInstallationId defaults to null and personalReminderDelivery to false.
     */
    suspend fun retryPushDelivery(
        identity: MessagingIdentity,
        deliveryId: String,
        nextAttemptAtEpochSeconds: Long,
        disableEndpoint: Boolean,
        claimWorkerId: String,
        expectedInstallationId: String? = null,
        personalReminderDelivery: Boolean = false,
    )

    /**
     * The nullable PushEventDto lets resolution report an event id that yields nothing without
     * throwing.
     */
    suspend fun resolvePushEvent(
        identity: MessagingIdentity,
        eventId: String,
    ): PushEventDto?

    suspend fun createSafetyReportResult(
        identity: MessagingIdentity,
        request: CreateSafetyReportRequest,
    ): SafetyReportCreationResult =
        SafetyReportCreationResult(createSafetyReport(identity, request), duplicate = false)

    /**
     * The default createSafetyReportResult wraps this result with duplicate = false. An
     * implementation that only overrides this method therefore never reports a duplicate.
     */
    suspend fun createSafetyReport(
        identity: MessagingIdentity,
        request: CreateSafetyReportRequest,
    ): SafetyReportDto

    /**
     * Nullable like most moderation reads and mutations in this contract.
     */
    suspend fun moderationReport(
        identity: MessagingIdentity,
        reportId: String,
    ): ModerationReportDetailDto?

    suspend fun moderateSafetyReport(
        identity: MessagingIdentity,
        reportId: String,
        request: ModerateSafetyReportRequest,
    ): ModerationReportSummaryDto?

    suspend fun createModerationSanction(
        identity: MessagingIdentity,
        request: CreateModerationSanctionRequest,
        nowEpochSeconds: Long,
    ): ModerationSanctionDto?

    suspend fun createModerationAppeal(
        identity: MessagingIdentity,
        request: CreateModerationAppealRequest,
    ): ModerationAppealDto?

    suspend fun decideModerationAppeal(
        identity: MessagingIdentity,
        appealId: String,
        request: DecideModerationAppealRequest,
    ): ModerationAppealDto?

    suspend fun moderationReports(
        identity: MessagingIdentity,
        status: SafetyReportStatus?,
        limit: Int,
    ): ModerationReportPage

    /**
     * Unlike moderationReports, this takes no status filter, only a limit.
     */
    suspend fun moderationAppeals(
        identity: MessagingIdentity,
        limit: Int,
    ): ModerationAppealPage

    /**
     * Takes a RevokeModerationSanctionRequest by sanction id and returns a nullable sanction, like
     * createModerationSanction.
     */
    suspend fun revokeModerationSanction(
        identity: MessagingIdentity,
        sanctionId: String,
        request: RevokeModerationSanctionRequest,
    ): ModerationSanctionDto?

    suspend fun createPrivacyRequest(
        identity: MessagingIdentity,
        request: CreatePrivacyRequest,
        nowEpochSeconds: Long,
    ): PrivacyRequestDto

    /**
     * Takes no limit or status, unlike privacyRequests, and returns a page of the caller's own
     * requests.
     */
    suspend fun ownPrivacyRequests(
        identity: MessagingIdentity,
    ): PrivacyRequestPage

    /**
     * The nullable result lets cancellation report a request id that yields nothing.
     */
    suspend fun cancelPrivacyRequest(
        identity: MessagingIdentity,
        requestId: String,
    ): PrivacyRequestDto?

    suspend fun privacyRequests(
        identity: MessagingIdentity,
        status: PrivacyRequestStatus?,
        limit: Int,
    ): PrivacyRequestPage

    /**
     * A decision carries nowEpochSeconds, as createPrivacyRequest does, so both use the caller's
     * clock.
     */
    suspend fun decidePrivacyRequest(
        identity: MessagingIdentity,
        requestId: String,
        request: DecidePrivacyRequest,
        nowEpochSeconds: Long,
    ): PrivacyRequestDto?

    suspend fun privacyExportArtifact(
        identity: MessagingIdentity,
        requestId: String,
    ): PrivacyExportArtifact?

    /** Return current state for personal objects captured by a privacy request proposal. */
    suspend fun privacyPersonalState(
        identity: MessagingIdentity,
    ): PrivacyPersonalState

    /** Return opaque scheduled-object references captured by a privacy proposal. */
    suspend fun privacyScheduledState(
        identity: MessagingIdentity,
    ): PrivacyScheduledState

    /**
     * Claim step for privacy exports. It pairs with completePrivacyExport and failPrivacyExport,
     * which take the request id but no workerId.
     */
    suspend fun claimPrivacyExports(
        identity: MessagingIdentity,
        nowEpochSeconds: Long,
        leaseUntilEpochSeconds: Long,
        workerId: String,
        limit: Int,
    ): List<PrivacyExportJob>

    /**
     * Records sha256Base64Url and sizeBytes for the produced export. It returns a non-null
     * PrivacyRequestDto, whereas failPrivacyExport returns a nullable one.
     */
    suspend fun completePrivacyExport(
        identity: MessagingIdentity,
        requestId: String,
        sha256Base64Url: String,
        sizeBytes: Long,
    ): PrivacyRequestDto

    /**
     * Failure records a reasonCode against the request.
     */
    suspend fun failPrivacyExport(
        identity: MessagingIdentity,
        requestId: String,
        reasonCode: String,
    ): PrivacyRequestDto?

    suspend fun markPrivacyExportDownloaded(
        identity: MessagingIdentity,
        requestId: String,
    ): PrivacyRequestDto?

    suspend fun accountErasurePlan(
        identity: MessagingIdentity,
        requestId: String,
    ): PrivacyErasurePlan?

    suspend fun accountErasureHasLegalHold(
        identity: MessagingIdentity,
        requestId: String,
    ): Boolean

    /**
     * Claim step for account erasure. accountErasurePlan and accountErasureHasLegalHold read
     * per-request state by the same requestId.
     */
    suspend fun claimAccountErasures(
        identity: MessagingIdentity,
        nowEpochSeconds: Long,
        leaseUntilEpochSeconds: Long,
        workerId: String,
        limit: Int,
    ): List<PrivacyErasureJob>

    /**
     * An erasure ends in one of three calls: complete, block with a reasonCode, or fail with a
     * reasonCode. Each returns a non-null PrivacyRequestDto.
     */
    suspend fun completeAccountErasure(
        identity: MessagingIdentity,
        requestId: String,
    ): PrivacyRequestDto

    /**
     * Blocking is distinct from failing, and each takes its own reasonCode.
     */
    suspend fun blockAccountErasure(
        identity: MessagingIdentity,
        requestId: String,
        reasonCode: String,
    ): PrivacyRequestDto

    suspend fun failAccountErasure(
        identity: MessagingIdentity,
        requestId: String,
        reasonCode: String,
    ): PrivacyRequestDto

    /**
     * A single maintenance pass takes now and a workerId but no limit, and reports through
     * RetentionMaintenanceResult.
     */
    suspend fun runRetentionMaintenance(
        identity: MessagingIdentity,
        nowEpochSeconds: Long,
        workerId: String,
    ): RetentionMaintenanceResult

    /**
     * cursor defaults to null and limit to 50. A caller passes the page's cursor back to continue.
     */
    suspend fun listMessages(
        identity: MessagingIdentity,
        roomId: String,
        cursor: String? = null,
        limit: Int = 50,
    ): MessagePage

    suspend fun isMember(
        identity: MessagingIdentity,
        roomId: String,
    ): Boolean

    /**
     * Returns a plain List rather than a page, so all members come back in one call.
     */
    suspend fun members(
        identity: MessagingIdentity,
        roomId: String,
    ): List<MemberDto>

    /** Check a thread root and optional parent using one authoritative room snapshot while the message lock is held. */
    suspend fun sendMessage(
        identity: MessagingIdentity,
        roomId: String,
        request: SendMessageRequest,
    ): MessageDto

    /**
     * Searches across rooms: only a query and a limit (default 50) are taken, with no roomId.
     */
    suspend fun searchStandardMessages(
        identity: MessagingIdentity,
        query: String,
        limit: Int = 50,
    ): MessageSearchPage

    /**
     * Returns a non-null MessageDto, unlike editMessage and deleteMessage, which return nullable
     * results.
     */
    suspend fun getMessage(
        identity: MessagingIdentity,
        roomId: String,
        messageId: String,
    ): MessageDto

    suspend fun editMessage(
        identity: MessagingIdentity,
        roomId: String,
        messageId: String,
        request: EditMessageRequest,
    ): MessageDto?

    suspend fun deleteMessage(
        identity: MessagingIdentity,
        roomId: String,
        messageId: String,
    ): MessageDto?

    /**
     * Create every new plaintext source and copied attachment reference in one transaction.
     * Attachments must already be permitted for both the source and target rooms.
     */
    suspend fun forwardMessage(
        identity: MessagingIdentity,
        roomId: String,
        messageId: String,
        request: ForwardMessageRequest,
        copiedAttachments: List<AttachmentDto> = emptyList(),
        expectedSourceAttachmentIds: List<String> = emptyList(),
    ): MessageDto

    /**
     * Returns ScheduledMessageDto?, so an implementation can decline to schedule without throwing.
     * nowEpochSeconds comes from the caller.
     */
    suspend fun scheduleMessage(
        identity: MessagingIdentity,
        roomId: String,
        request: ScheduleMessageRequest,
        nowEpochSeconds: Long,
    ): ScheduledMessageDto?

    suspend fun listScheduledMessages(
        identity: MessagingIdentity,
        roomId: String,
        limit: Int = 50,
    ): ScheduledMessagePage

    /**
     * Cancellation is scoped by both room id and scheduled message id and may return null.
     */
    suspend fun cancelScheduledMessage(
        identity: MessagingIdentity,
        roomId: String,
        scheduledMessageId: String,
    ): ScheduledMessageDto?

    suspend fun createPoll(
        identity: MessagingIdentity,
        roomId: String,
        request: CreatePollRequest,
        nowEpochSeconds: Long,
    ): MessageDto

    /**
     * Each poll action returns the full MessageDto that carries the poll, so callers re-render the
     * message rather than a separate poll object.
     */
    suspend fun votePoll(
        identity: MessagingIdentity,
        roomId: String,
        pollId: String,
        request: VotePollRequest,
        nowEpochSeconds: Long,
    ): MessageDto

    /**
     * Closing takes nowEpochSeconds but no request body.
     */
    suspend fun closePoll(
        identity: MessagingIdentity,
        roomId: String,
        pollId: String,
        nowEpochSeconds: Long,
    ): MessageDto

    /**
     * reacted is passed alongside emoji, so the caller states the target state for that emoji. The
     * updated MessageDto is returned.
     */
    suspend fun toggleReaction(
        identity: MessagingIdentity,
        roomId: String,
        messageId: String,
        emoji: String,
        reacted: Boolean,
    ): MessageDto

    /**
     * Delivery and read receipts return a MemberDto rather than the message.
     */
    suspend fun markDelivered(
        identity: MessagingIdentity,
        roomId: String,
        messageId: String,
    ): MemberDto

    suspend fun markRead(
        identity: MessagingIdentity,
        roomId: String,
        messageId: String,
    ): MemberDto

    /**
     * clientCallId defaults to null. createCallInvitationMutation takes the same parameters but
     * returns a CallInvitationMutation instead of just the invitation.
     */
    suspend fun createCallInvitation(
        identity: MessagingIdentity,
        roomId: String,
        session: CallSessionDto,
        expiresAtEpochSeconds: Long,
        clientCallId: String? = null,
    ): CallInvitationDto

    /** Persist the invitation and its normalized scheduled outcome authority atomically. */
    suspend fun createCallInvitationMutation(
        identity: MessagingIdentity,
        roomId: String,
        session: CallSessionDto,
        expiresAtEpochSeconds: Long,
        clientCallId: String? = null,
    ): CallInvitationMutation

    /**
     * action is a plain, non-suspending function type, so it cannot call other suspend methods of
     * this repository. The T? result means callers must handle null even when T itself is
     * non-null.
     */
    suspend fun <T> withActiveCallInvitation(
        identity: MessagingIdentity,
        roomId: String,
        invitationId: String,
        nowEpochSeconds: Long,
        action: (CallInvitationDto, CallOutcomeState) -> T,
    ): T?

    suspend fun callInvitation(
        identity: MessagingIdentity,
        roomId: String,
        invitationId: String,
        nowEpochSeconds: Long,
    ): CallInvitationDto?

    suspend fun callParticipantUserIds(
        identity: MessagingIdentity,
        roomId: String,
        invitationId: String,
    ): Set<String>

    /** Persist every state transition in mutable outcome authority atomically. */
    suspend fun respondToCall(
        identity: MessagingIdentity,
        roomId: String,
        invitationId: String,
        action: CallAction,
        nowEpochSeconds: Long,
    ): CallResponseMutation

    /**
     * The default delegates to reportCallOutcomeMutation and returns only its outcome. An
     * implementation therefore needs to provide just the mutation variant.
     */
    suspend fun reportCallOutcome(
        identity: MessagingIdentity,
        roomId: String,
        invitationId: String,
        request: ReportCallOutcomeRequest,
        nowEpochSeconds: Long,
    ): CallOutcomeDto? =
        reportCallOutcomeMutation(identity, roomId, invitationId, request, nowEpochSeconds).outcome

    /**
     * Returns the full CallOutcomeReportMutation; reportCallOutcome reads its outcome property.
     */
    suspend fun reportCallOutcomeMutation(
        identity: MessagingIdentity,
        roomId: String,
        invitationId: String,
        request: ReportCallOutcomeRequest,
        nowEpochSeconds: Long,
    ): CallOutcomeReportMutation

    /** Reconcile one mutable outcome aggregate atomically. */
    suspend fun reconcileCallConferenceConnected(
        binding: CallConferenceBinding,
        connectedAtEpochSeconds: Long,
        authorityObservation: CallMediaAuthorityObservation? = null,
        participantUserId: String? = null,
    ): CallOutcomeReconciliationMutation?

    suspend fun reconcileCallConferenceFinished(
        binding: CallConferenceBinding,
        endedAtEpochSeconds: Long,
    ): CallOutcomeReconciliationMutation?

    suspend fun reconcileCallConferenceMissing(
        binding: CallConferenceBinding,
        observation: CallMediaAuthorityObservation,
        continuousMissingSeconds: Long,
    ): CallOutcomeReconciliationMutation?

    /** Return the exact media-authority scope that must be read before any closure starts. */
    suspend fun beginCallMediaAuthoritySweep(identity: MessagingIdentity): CallMediaAuthorityObservation?

    suspend fun completeCallMediaAuthoritySweep(
        identity: MessagingIdentity,
        observation: CallMediaAuthorityObservation,
    )

    /**
     * Renew and release take the observation returned by beginCallMediaAuthoritySweep, as
     * completeCallMediaAuthoritySweep does.
     */
    suspend fun renewCallMediaAuthoritySweep(
        identity: MessagingIdentity,
        observation: CallMediaAuthorityObservation,
    )

    /**
     * Release is a separate call from complete, so a sweep can be given up without completing it.
     */
    suspend fun releaseCallMediaAuthoritySweep(
        identity: MessagingIdentity,
        observation: CallMediaAuthorityObservation,
    )

    /**
     * limit defaults to 1000. connectedBeforeEpochSeconds restricts the result to bindings
     * connected before that time.
     */
    suspend fun activeConnectedCallConferenceBindings(
        identity: MessagingIdentity,
        connectedBeforeEpochSeconds: Long,
        limit: Int = 1000,
    ): List<CallConferenceBinding>

    /**
     * Takes a binding and no identity, like the reconcile methods; observation defaults to null.
     */
    suspend fun observeCallConferencePresent(
        binding: CallConferenceBinding,
        observation: CallMediaAuthorityObservation? = null,
    )

    /** Revalidate room and tenant authority before adding one durable expired outcome for publication. */
    suspend fun materializeExpiredCallInvitations(
        identity: MessagingIdentity,
        nowEpochSeconds: Long,
        limit: Int = 100,
    ): List<ExpiredCallPublication>

    /**
     * Even this read takes nowEpochSeconds, so time-dependent results are computed against the
     * caller's clock.
     */
    suspend fun callOutcome(
        identity: MessagingIdentity,
        roomId: String,
        invitationId: String,
        nowEpochSeconds: Long,
    ): CallOutcomeDto?

    suspend fun callOutcomes(
        identity: MessagingIdentity,
        roomId: String,
        limit: Int,
        nowEpochSeconds: Long,
        cursor: String? = null,
    ): CallOutcomePage

    /**
     * limit defaults to 100. Claimed publications are completed or retried by publicationId.
     */
    suspend fun claimCallOutcomePublications(
        identity: MessagingIdentity,
        nowEpochSeconds: Long,
        leaseUntilEpochSeconds: Long,
        workerId: String,
        limit: Int = 100,
    ): List<DurableCallOutcomePublication>

    /**
     * Re-reads one claimed publication by id at nowEpochSeconds and may return null.
     */
    suspend fun refreshCallOutcomePublication(
        identity: MessagingIdentity,
        publicationId: String,
        nowEpochSeconds: Long,
    ): DurableCallOutcomePublication?

    suspend fun completeCallOutcomePublication(identity: MessagingIdentity, publicationId: String)

    /**
     * Takes an errorCode and a next attempt time but no workerId, like
     * completeCallOutcomePublication.
     */
    suspend fun retryCallOutcomePublication(
        identity: MessagingIdentity,
        publicationId: String,
        nextAttemptAtEpochSeconds: Long,
        errorCode: String,
    )
}
