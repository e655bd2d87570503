/*
 * Holds the app's UI state as one immutable data class: sign-in identity, rooms and messages,
 * contact discovery, devices, calls and error text. One derived property resolves the selected
 * room from the room list and the selected id.
 */
package app.superchat

import app.superchat.messaging.DeviceRegistryEntryDto
import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.DirectoryUserDto
import app.superchat.messaging.domain.MemberDto
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.MessageSearchHitDto
import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.TenantUserDto

/**
 * Every property has a default, so SuperchatState() yields empty lists and maps, false flags, null
 * ids and ContactPermissionState.NotRequested. Changes are made with copy(...), which returns a
 * new instance. The generated equals, hashCode and copy cover only these constructor properties,
 * so the body property selectedRoom is left out of equality.
 */
data class SuperchatState(
    val signedInName: String? = null,
    val signedInUserId: String? = null,
    val tenantAdmin: Boolean = false,
    val latestInviteCode: String? = null,
    val phoneRecoveryOpen: Boolean = false,
    val phoneRecoveries: List<PhoneRecoveryDto> = emptyList(),
    val tenantUsers: List<TenantUserDto> = emptyList(),
    val selectedRoomId: String? = null,
    val deviceRegistryOpen: Boolean = false,
    val memberListOpen: Boolean = false,
    val rooms: List<RoomDto> = emptyList(),
    val directoryUsers: List<DirectoryUserDto> = emptyList(),
    val directorySearchVersion: Int = 0,
    val contactDiscoveryDisclosureOpen: Boolean = false,
    val contactPermissionState: ContactPermissionState = ContactPermissionState.NotRequested,
    val addressBookContacts: List<AddressBookContact> = emptyList(),
    val contactDiscoveryMatches: List<DiscoveredContact> = emptyList(),
    val contactDiscoveryLoading: Boolean = false,
    val contactDiscoveryCheckedInSession: Boolean = false,
    val contactDiscoveryAutomaticEnabled: Boolean = false,
    val contactDiscoveryLastCheckedAtEpochMillis: Long? = null,
    val phoneDiscoverable: Boolean = false,
    val phoneDiscoverabilityKnown: Boolean = false,
    val phoneDiscoverabilitySaving: Boolean = false,
    val manualPhoneLookupQuery: String? = null,
    val manualPhoneLookupResult: AddressBookContact? = null,
    val manualPhoneLookupLoading: Boolean = false,
    val contactDiscoveryErrorMessage: String? = null,
    val roomMembers: Map<String, List<MemberDto>> = emptyMap(),
    val directRoomIdsByUserId: Map<String, String> = emptyMap(),
    val devices: List<DeviceRegistryEntryDto> = emptyList(),
    val blockedUsers: List<BlockedUserDto> = emptyList(),
    val messages: Map<String, List<MessageDto>> = emptyMap(),
    val messageSearchResults: List<MessageSearchHitDto> = emptyList(),
    val messageSearchVersion: Int = 0,
    val drafts: Map<String, String> = emptyMap(),
    val typingUsers: Map<String, Set<String>> = emptyMap(),
    val loading: Boolean = false,
    val realtimeConnected: Boolean = false,
    val e2eeDeviceReady: Boolean = false,
    val voiceRecording: Boolean = false,
    val incomingCall: CallInvitationDto? = null,
    val activeCall: CallInvitationDto? = null,
    val callOutcomes: List<CallOutcomeDto> = emptyList(),
    val callOutcomesNextCursor: String? = null,
    val callOutcomesLoadingMore: Boolean = false,
    val errorMessage: String? = null,
) {
    // Recomputed on every read by a linear scan of rooms, so it tracks copies that change rooms or
    // selectedRoomId. For example, with room ids "a" and "b" and selectedRoomId "b", it returns
    // room "b". With selectedRoomId "c", or with null (no id equals null), it returns null. If ids
    // repeat, the first match in list order wins.
    val selectedRoom: RoomDto?
        get() = rooms.firstOrNull { it.id == selectedRoomId }
}
