/*
 * Defines the closed set of immutable event values that describe changes to the chat app's state.
 * The events cover sessions, rooms, messages, calls, devices, contact discovery, phone recovery
 * and blocking. Events without a payload are data objects, so each has one shared instance; the
 * rest are data classes that compare by their fields. Because the interface is sealed and every
 * subtype is nested here, a `when` expression over it can be exhaustive, so each such `when` must
 * handle any new case.
 */
package app.superchat

import app.superchat.messaging.DeviceRegistryEntryDto
import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.DeliveryState
import app.superchat.messaging.domain.DirectoryUserDto
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.MessageSearchHitDto
import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.RoomDetailsDto
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.TenantUserDto

sealed interface SuperchatAction {
    /**
     * tenantAdmin defaults to false, so a session value built without that argument describes a
     * non-admin user.
     */
    data class SessionEstablished(val userId: String, val displayName: String, val tenantAdmin: Boolean = false) : SuperchatAction
    data class SignIn(val displayName: String) : SuperchatAction
    data class SignInFailed(val message: String) : SuperchatAction
    data object SignOut : SuperchatAction
    /**
     * RoomsLoaded and RoomsSynchronized carry the same payload type; only the case type tells a
     * handler which of the two events happened.
     */
    data class RoomsLoaded(val rooms: List<RoomDto>) : SuperchatAction
    data class RoomsSynchronized(val rooms: List<RoomDto>) : SuperchatAction
    data class RoomCreated(val room: RoomDto) : SuperchatAction
    data class OpenRoom(val roomId: String) : SuperchatAction
    data object CloseRoom : SuperchatAction
    data object OpenMembers : SuperchatAction
    data object CloseMembers : SuperchatAction
    data object OpenDevices : SuperchatAction
    data object CloseDevices : SuperchatAction
    data class DirectoryLoaded(val users: List<DirectoryUserDto>) : SuperchatAction
    /**
     * The map is keyed by user id with a room id as each value, so each user id maps to exactly
     * one room id.
     */
    data class DirectRoomMembershipsLoaded(val roomIdsByUserId: Map<String, String>) : SuperchatAction
    /**
     * roomId is carried separately from the messages, so an empty list still names the room it
     * belongs to.
     */
    data class MessagesLoaded(val roomId: String, val messages: List<MessageDto>) : SuperchatAction
    data class MessageSearchLoaded(val hits: List<MessageSearchHitDto>) : SuperchatAction
    data class RoomDetailsLoaded(val details: RoomDetailsDto) : SuperchatAction
    data class SetLoading(val loading: Boolean) : SuperchatAction
    data class SetRealtimeConnected(val connected: Boolean) : SuperchatAction
    data class SetE2eeDeviceReady(val ready: Boolean) : SuperchatAction
    data class ReceiveMessage(val message: MessageDto) : SuperchatAction
    data class QueueMessage(val message: MessageDto) : SuperchatAction
    /**
     * Points at a message by the roomId and clientMessageId pair instead of a whole MessageDto, so
     * only the delivery state changes hands.
     */
    data class UpdateDelivery(val roomId: String, val clientMessageId: String, val delivery: DeliveryState) : SuperchatAction
    data class TypingChanged(val roomId: String, val userId: String, val typing: Boolean) : SuperchatAction
    data class Fail(val message: String) : SuperchatAction
    data object ClearError : SuperchatAction
    data class SetVoiceRecording(val recording: Boolean) : SuperchatAction
    /**
     * invitation is nullable, so null is a legal payload here, whereas ClearIncomingCall and
     * ClearActiveCall name a specific invitation by its id.
     */
    data class SetIncomingCall(val invitation: CallInvitationDto?) : SuperchatAction
    data class SetActiveCall(val invitation: CallInvitationDto?) : SuperchatAction
    data class ClearIncomingCall(val invitationId: String) : SuperchatAction
    data class ClearActiveCall(val invitationId: String) : SuperchatAction
    data object CallOutcomesRefreshStarted : SuperchatAction
    data object CallOutcomesLoadMoreStarted : SuperchatAction
    /**
     * nextCursor defaults to null, so CallOutcomesLoaded(list) compiles without a cursor.
     * CallOutcomesPageLoaded below has no default, so every caller must pass a cursor or an
     * explicit null.
     */
    data class CallOutcomesLoaded(
        val outcomes: List<CallOutcomeDto>,
        val nextCursor: String? = null,
    ) : SuperchatAction
    data class CallOutcomesPageLoaded(
        val outcomes: List<CallOutcomeDto>,
        val nextCursor: String?,
    ) : SuperchatAction
    data class CallOutcomesPageFailed(val message: String) : SuperchatAction
    data class CallOutcomeUpdated(val outcome: CallOutcomeDto) : SuperchatAction
    data class DraftChanged(val roomId: String, val text: String) : SuperchatAction
    data class DevicesLoaded(val devices: List<DeviceRegistryEntryDto>) : SuperchatAction
    data class DeviceRevoked(val device: DeviceRegistryEntryDto) : SuperchatAction
    data class AdmissionInviteCreated(val inviteCode: String) : SuperchatAction
    data object DismissAdmissionInvite : SuperchatAction
    data class AddressBookLoaded(val contacts: List<AddressBookContact>) : SuperchatAction
    data object OpenContactDiscoveryDisclosure : SuperchatAction
    data object CloseContactDiscoveryDisclosure : SuperchatAction
    data object ContactDiscoveryDeferred : SuperchatAction
    data object ContactDiscoveryStarted : SuperchatAction
    data class ContactPermissionChanged(val permissionState: ContactPermissionState) : SuperchatAction
    /**
     * checkedAtEpochMillis is a non-null count of milliseconds since the Unix epoch. The matching
     * field in ContactDiscoveryMetadataLoaded is nullable, so that event can report that no check
     * time is known.
     */
    data class ContactDiscoveryLoaded(
        val contacts: List<AddressBookContact>,
        val matches: List<DiscoveredContact>,
        val checkedAtEpochMillis: Long,
    ) : SuperchatAction
    data class ContactDiscoveryMetadataLoaded(
        val permissionState: ContactPermissionState,
        val automaticEnabled: Boolean,
        val lastCheckedAtEpochMillis: Long?,
    ) : SuperchatAction
    data class SetContactDiscoveryAutomatic(val enabled: Boolean) : SuperchatAction
    data class PhoneDiscoverabilityLoaded(val discoverable: Boolean) : SuperchatAction
    data class SetPhoneDiscoverabilitySaving(val saving: Boolean) : SuperchatAction
    data object OpenPhoneRecovery : SuperchatAction
    data object ClosePhoneRecovery : SuperchatAction
    data class PhoneRecoveryDataLoaded(
        val requests: List<PhoneRecoveryDto>,
        val users: List<TenantUserDto>,
    ) : SuperchatAction
    data class PhoneRecoveryUpdated(val request: PhoneRecoveryDto) : SuperchatAction
    /**
     * Both fields have defaults, so ContactDiscoveryCleared() means permission NotRequested with
     * preservePhoneDiscoverability false. A caller must pass true to ask for phone discoverability
     * to be kept.
     */
    data class ContactDiscoveryCleared(
        val permissionState: ContactPermissionState = ContactPermissionState.NotRequested,
        val preservePhoneDiscoverability: Boolean = false,
    ) : SuperchatAction
    data class ContactDiscoveryFailed(val message: String) : SuperchatAction
    data object ClearContactDiscoveryError : SuperchatAction
    data class BlockedUsersLoaded(val users: List<BlockedUserDto>) : SuperchatAction
    /**
     * Carries the phone number as a plain String exactly as the caller supplies it; this type does
     * no parsing or validation.
     */
    data class ManualPhoneLookupStarted(val phoneNumber: String) : SuperchatAction
    /**
     * The lookup result arrives as a single AddressBookContact, the same type used in the address
     * book and discovery events above.
     */
    data class ManualPhoneLookupLoaded(val contact: AddressBookContact) : SuperchatAction
    data object ClearManualPhoneLookup : SuperchatAction
}
