/*
 * Renders one lazy-list row for a timeline entry chosen by index: a day chip, a call-history row,
 * or a message row. Message rows get callbacks that write into MutableState holders passed in by
 * the caller (selection, reply, edit, forward, report, reminder, pending jump), so an action on
 * one row changes shared screen state that other code observes. Most callbacks are wrapped in
 * remember with the values they capture as keys, so a row keeps the same lambda or action object
 * across recompositions until one of those keys changes. Because invoke calls remember and reads
 * state values, it has to run during composition.
 */
package app.superchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect

import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.ConversationSecurityDto
import app.superchat.messaging.domain.MentionDto
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.PersonalReminderDto
import app.superchat.messaging.domain.PersonalReminderStatus
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomKind

/**
 * Holds every input a row needs, so one instance can render any index; reading the MutableState
 * values inside invoke makes the rows recompose when those holders change.
 */
class ChatTimelineItemContent(
    private val items: List<ChatTimelineEntry>,
    private val onVideoCall: () -> Unit,
    private val onAudioCall: () -> Unit,
    private val personalReminders: List<PersonalReminderDto>,
    private val timeline: List<ChatTimelineEntry>,
    private val messageBounds: SnapshotStateMap<String, Rect>,
    private val activeActionsIdState: MutableState<String?>,
    private val selectedIdsState: MutableState<Set<String>>,
    private val state: SuperchatState,
    private val thumbnailBytes: Map<String, ByteArray>,
    private val thumbnailFailures: Set<String>,
    private val visualAvatarBytes: Map<String, ByteArray>,
    private val replyToState: MutableState<MessageDto?>,
    private val editingState: MutableState<MessageDto?>,
    private val forwardQueueState: MutableState<List<MessageDto>>,
    private val forwardingState: MutableState<MessageDto?>,
    private val forwardDestinationState: MutableState<RoomDto?>,
    private val onClearError: () -> Unit,
    private val pendingJumpState: MutableState<String?>,
    private val onLoadQuotedMessage: (String, (Boolean) -> Unit) -> Unit,
    private val threadSubscriptions: Map<String, Boolean>,
    private val room: RoomDto,
    private val messages: List<MessageDto>,
    private val onToggleThreadSubscription: (String) -> Unit,
    private val draftMentionsState: MutableState<List<MentionDto>>,
    private val onDraftChange: (String) -> Unit,
    private val onDelete: (MessageDto) -> Unit,
    private val reportingState: MutableState<MessageDto?>,
    private val onReaction: (String, String, String) -> Unit,
    private val onRetry: (MessageDto) -> Unit,
    private val reminderTargetState: MutableState<MessageDto?>,
    private val standardReminderActionsAvailable: Boolean,
    private val pollActionsAvailable: Boolean,
    private val pollMutationIds: Set<String>,
    private val pollErrors: Map<String, String>,
    private val onVotePoll: (String, String) -> Unit,
    private val onClosePoll: (String) -> Unit,
    private val onRetryPoll: (String) -> Unit,
    private val pendingAttachmentState: MutableState<AttachmentDto?>,
    private val onOpenAttachment: (AttachmentDto) -> Unit,
    private val onRequestThumbnail: (String) -> Unit,
    private val composerFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, because indexing throws otherwise, while the neighbour
        // lookups below use getOrNull on timeline and so tolerate the ends.
        val entry = items[index]
        when (entry) {
            is ChatTimelineEntry.Day -> DayChip(entry.label)
            is ChatTimelineEntry.Call -> {
                // Only Video media calls back through onVideoCall; every other media value falls
                // through to onAudioCall.
                CallHistoryRow(
                    entry.value,
                    if (entry.value.media == CallMedia.Video) onVideoCall else onAudioCall
                )
            }
            is ChatTimelineEntry.Message -> {
                val message = entry.value
                // Thread root: the quoted message, or this message itself.
                val jumpTarget = message.replyTo?.messageId ?: message.id
                // Picks the first Scheduled reminder for this message id, or null when none
                // matches; for example, a Cancelled and a Scheduled reminder for the same message
                // yield the Scheduled one.
                val reminder = personalReminders.firstOrNull {
                    it.messageId == message.id && it.status == PersonalReminderStatus.Scheduled
                }
                // Selection flags are derived from one set: any member turns on selection mode,
                // and exactly one member sets singleSelected, so with {m1, m2} both rows show
                // selection mode but singleSelected is false.
                MessageRow(
                    message = message,
                    isGroup = room.kind == RoomKind.Group,
                    selectionMode = selectedIdsState.value.isNotEmpty(),
                    selected = selectedIdsState.value.contains(message.id),
                    singleSelected = selectedIdsState.value.size == 1,
                    onBoundsChanged = remember(messageBounds, message) { MessageBoundsRecorder(messageBounds, message) },
                    onActions = remember(message, activeActionsIdState) { ActiveActionsToggle(message, activeActionsIdState) },
                    onSelectionToggle = remember(message, selectedIdsState) {
                        {
                            // Sets are immutable here, so a new set is assigned instead of
                            // mutated, and the assignment is what notifies observers; toggling m2
                            // on {m1} gives {m1, m2}, and toggling m1 then leaves {m2}.
                            selectedIdsState.value = if (selectedIdsState.value.contains(message.id)) {
                                selectedIdsState.value - message.id
                            } else {
                                selectedIdsState.value + message.id
                            }
                        }
                    },
                    mine = message.authorId == state.signedInUserId,
                    signedInUserId = state.signedInUserId,
                    groupedWithPrevious = timeline.getOrNull(index - 1)
                        ?.let { it as? ChatTimelineEntry.Message }
                        ?.value
                        ?.authorId == message.authorId,
                    groupedWithNext = timeline.getOrNull(index + 1)
                        ?.let { it as? ChatTimelineEntry.Message }
                        ?.value
                        ?.authorId == message.authorId,
                    thumbnailBytes = thumbnailBytes,
                    thumbnailFailures = thumbnailFailures,
                    visualAvatarBytes = visualAvatarBytes,
                    onReply = remember(message, replyToState, editingState) {
                        {
                            // Editing is cleared before the reply target is set, so a reply
                            // started from this row never coexists with an edit, and focus then
                            // moves to the composer.
                            editingState.value = null
                            replyToState.value = message
                            composerFocus.requestFocus()
                        }
                    },
                    onForward = remember(message, onClearError, forwardQueueState, forwardingState, forwardDestinationState) {
                        // Built only when the message or one of the forward holders changes; those
                        // holders are handed to ForwardStartAction as they are.
                        ForwardStartAction(message, onClearError, forwardQueueState, forwardingState, forwardDestinationState)
                    },
                    onQuotedJump = remember(pendingJumpState, timeline, onLoadQuotedMessage) {
                        // Keyed on the timeline and callbacks but not on the message, so one
                        // QuoteJump instance serves whichever message this slot shows until the
                        // timeline changes.
                        QuoteJump(timeline, onLoadQuotedMessage, pendingJumpState)
                    },
                    threadSubscription = threadSubscriptions[jumpTarget],
                    editedThread = room.securityMode == ConversationSecurityDto.Standard &&
                        messages.any { candidate -> candidate.replyTo?.messageId == jumpTarget },
                    onThreadSubscription = remember(onToggleThreadSubscription, jumpTarget) {
                        // Keyed on jumpTarget, so every reply to the same quoted message shares
                        // one toggle target, matching the threadSubscriptions lookup above, which
                        // yields null when the map has no entry for that target.
                        ThreadSubscriptionToggle(onToggleThreadSubscription, jumpTarget)
                    },
                    onEdit = remember(editingState, message, replyToState, draftMentionsState, onDraftChange) {
                        {
                            // Mirrors onReply in reverse: the reply target is cleared, this
                            // message becomes the edit target, draft mentions are reset, and the
                            // message text is pushed into the draft through onDraftChange.
                            replyToState.value = null
                            editingState.value = message
                            draftMentionsState.value = emptyList()
                            onDraftChange(message.text)
                        }
                    },
                    onDelete = remember(onDelete, message) { { onDelete(message) } },
                    onReport = remember(message, reportingState) { { reportingState.value = message } },
                    onReaction = remember(message, onReaction) {
                        { emoji: String -> onReaction(message.roomId, message.id, emoji) }
                    },
                    onRetry = remember(onRetry, message) { { onRetry(message) } },
                    onReminder = remember(message, reminderTargetState) { { reminderTargetState.value = message } },
                    personalReminder = reminder,
                    showReminderAction = standardReminderActionsAvailable,
                    securityMode = room.securityMode,
                    enablePollActions = pollActionsAvailable,
                    pollMutationIds = pollMutationIds,
                    pollActionErrors = pollErrors,
                    onVotePoll = onVotePoll,
                    onClosePoll = onClosePoll,
                    onRetryPoll = onRetryPoll,
                    onAttachment = remember(onOpenAttachment, pendingAttachmentState) {
                        { attachment: AttachmentDto ->
                            if (pendingAttachmentState.value == null) onOpenAttachment(attachment)
                        }
                    },
                    onEnsurePreview = onRequestThumbnail,
                )
            }
        }
    }
}
