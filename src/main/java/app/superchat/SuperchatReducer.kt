/*
 * Computes the chat app's next SuperchatState from the current state and one SuperchatAction,
 * building each result with copy and new maps or lists instead of mutating the input. Each branch
 * rewrites only the fields its action concerns. Request-start actions set loading and clear
 * errorMessage, and the matching result, a failure or a close resets them. Contact-discovery
 * branches pass the current manual phone lookup into merge helpers so that address-book and
 * discovery results are combined with it. Messages are upserted per room by id or client id
 * through withMessage, and call outcomes are kept to one entry per invitation, ranked by revision;
 * SignIn and OpenRoom throw IllegalArgumentException through require on invalid input.
 */
package app.superchat

import app.superchat.messaging.domain.DeliveryState
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RoomKind

/**
 * Holds no fields, so reduce depends only on its two arguments and can be called from any thread.
 */
object SuperchatReducer {
  /**
   * The when is used as an expression with no else branch, so the language requires it to cover
   * every SuperchatAction case. Object actions are matched by equality and data-carrying actions
   * by type check.
   */
  fun reduce(state: SuperchatState, action: SuperchatAction): SuperchatState = when (action) {
    is SuperchatAction.SessionEstablished -> state.copy(signedInUserId = action.userId, signedInName = action.displayName, tenantAdmin = action.tenantAdmin)
    is SuperchatAction.SignIn -> {
      // Trimming happens before validation, so "  Ann  " becomes "Ann" and a name of only spaces
      // becomes empty and is rejected.
      val name = action.displayName.trim()
      // Throws IllegalArgumentException with display_name_invalid when the trimmed name is empty
      // or longer than 80 characters; 80 characters pass and 81 throw, and no state is produced in
      // that case.
      require(name.isNotEmpty() && name.length <= 80) { "display_name_invalid" }
      // signedInUserId is left as it is here and is only set when SessionEstablished arrives.
      state.copy(signedInName = name, loading = true, errorMessage = null)
    }
    is SuperchatAction.SignInFailed -> state.copy(
      signedInUserId = null,
      signedInName = null,
      tenantAdmin = false,
      latestInviteCode = null,
      phoneRecoveryOpen = false,
      phoneRecoveries = emptyList(),
      tenantUsers = emptyList(),
      loading = false,
      realtimeConnected = false,
      errorMessage = action.message,
    )
    is SuperchatAction.SetLoading -> state.copy(loading = action.loading)
    is SuperchatAction.RoomsLoaded -> state.copy(
      rooms = action.rooms,
      directRoomIdsByUserId = state.directRoomIdsByUserId.filterValues { roomId ->
        action.rooms.any { room ->
          room.id == roomId && room.kind == app.superchat.messaging.domain.RoomKind.Direct
        }
      },
      loading = false,
      errorMessage = null,
    )
    is SuperchatAction.RoomsSynchronized -> {
      // The selection survives only if the selected room is still in the synchronized list; a room
      // that has vanished leaves no room selected.
      val retainedSelection = state.selectedRoomId?.takeIf { roomId ->
        action.rooms.any { it.id == roomId }
      }
      // The member list stays open only if it was already open and either no room was selected or
      // the selected room survived. Direct-room entries pointing at missing or non-Direct rooms
      // are dropped. Unlike RoomsLoaded, loading and errorMessage are left untouched.
      state.copy(
        rooms = action.rooms,
        selectedRoomId = retainedSelection,
        memberListOpen = state.memberListOpen && (state.selectedRoomId == null || retainedSelection != null),
        directRoomIdsByUserId = state.directRoomIdsByUserId.filterValues { roomId ->
          action.rooms.any { it.id == roomId && it.kind == RoomKind.Direct }
        },
      )
    }
    is SuperchatAction.RoomCreated -> state.copy(rooms = listOf(action.room) + state.rooms.filterNot { it.id == action.room.id }, loading = false, errorMessage = null)
    is SuperchatAction.DirectRoomMembershipsLoaded -> state.copy(directRoomIdsByUserId = state.directRoomIdsByUserId + action.roomIdsByUserId)
    is SuperchatAction.DirectoryLoaded -> state.copy(
      directoryUsers = action.users,
      directorySearchVersion = state.directorySearchVersion + 1,
      loading = false,
      errorMessage = null,
    )
    // Opening the disclosure also clears any discovery error left from an earlier attempt.
    SuperchatAction.OpenContactDiscoveryDisclosure -> state.copy(contactDiscoveryDisclosureOpen = true, contactDiscoveryErrorMessage = null)
    SuperchatAction.CloseContactDiscoveryDisclosure -> state.copy(contactDiscoveryDisclosureOpen = false)
    is SuperchatAction.ContactDiscoveryMetadataLoaded -> state.copy(
      contactPermissionState = action.permissionState,
      addressBookContacts = emptyList(),
      contactDiscoveryMatches = emptyList(),
      contactDiscoveryAutomaticEnabled = action.automaticEnabled,
      contactDiscoveryLastCheckedAtEpochMillis = action.lastCheckedAtEpochMillis,
      contactDiscoveryLoading = false,
      contactDiscoveryCheckedInSession = false,
      contactDiscoveryErrorMessage = null,
      phoneDiscoverable = false,
      phoneDiscoverabilityKnown = false,
      phoneDiscoverabilitySaving = false,
      manualPhoneLookupQuery = null,
      manualPhoneLookupResult = null,
      manualPhoneLookupLoading = false,
    )
    is SuperchatAction.ContactPermissionChanged -> state.copy(
      contactPermissionState = action.permissionState,
      contactDiscoveryLoading = false,
      addressBookContacts = if (action.permissionState == ContactPermissionState.Granted) state.addressBookContacts else emptyList(),
      contactDiscoveryMatches = if (action.permissionState == ContactPermissionState.Granted) state.contactDiscoveryMatches else emptyList(),
      contactDiscoveryCheckedInSession =
        action.permissionState == ContactPermissionState.Granted && state.contactDiscoveryCheckedInSession,
    )
    is SuperchatAction.SetContactDiscoveryAutomatic -> state.copy(contactDiscoveryAutomaticEnabled = action.enabled)
    // Contacts already registered keep their state, and every other contact goes through
    // asChecking, so a new run never resets numbers that are already resolved.
    SuperchatAction.ContactDiscoveryStarted -> state.copy(
      contactDiscoveryDisclosureOpen = false,
      contactDiscoveryLoading = true,
      contactDiscoveryCheckedInSession = false,
      contactDiscoveryErrorMessage = null,
      addressBookContacts = state.addressBookContacts.map { contact ->
        if (contact.registered) contact else contact.asChecking()
      },
    )
    is SuperchatAction.AddressBookLoaded -> state.copy(
      addressBookContacts = mergeAddressBookContacts(
        current = state.addressBookContacts,
        refreshed = action.contacts,
        checking = state.contactDiscoveryLoading,
        exactResult = state.manualPhoneLookupResult,
      ),
      contactDiscoveryErrorMessage = null,
    )
    // Deferral marks every contact with asTemporarilyUnavailable and ends loading without an
    // error. The session stays unchecked, so the run does not count as done.
    SuperchatAction.ContactDiscoveryDeferred -> state.copy(
      addressBookContacts = state.addressBookContacts.map(AddressBookContact::asTemporarilyUnavailable),
      contactDiscoveryLoading = false,
      contactDiscoveryCheckedInSession = false,
      contactDiscoveryErrorMessage = null,
    )
    is SuperchatAction.ContactDiscoveryLoaded -> {
      // Both values are read before merging: the exact-number lookup result and the
      // registeredUserId that the address book held for that phone number. The user id is null
      // when there is no lookup result or no contact with that number.
      val exactNumberResult = state.manualPhoneLookupResult
      val exactNumberUserId = exactNumberResult?.phoneNumber
        ?.let { phoneNumber -> state.addressBookContacts.firstOrNull { it.phoneNumber == phoneNumber } }
        ?.registeredUserId
      // Discovery matches are taken as they are when no manual lookup result exists; otherwise the
      // exact result is merged in with its earlier user id. The session is marked checked and the
      // action's timestamp is stored.
      state.copy(
        addressBookContacts = mergeDiscoveredContacts(
          current = state.addressBookContacts,
          discovered = action.contacts,
          exactResult = exactNumberResult,
        ),
        contactDiscoveryMatches = if (exactNumberResult == null) action.matches else mergeExactMatch(
          matches = action.matches,
          exact = exactNumberResult,
          previousUserId = exactNumberUserId,
        ),
        contactDiscoveryLoading = false,
        contactDiscoveryCheckedInSession = true,
        contactDiscoveryLastCheckedAtEpochMillis = action.checkedAtEpochMillis,
        contactDiscoveryErrorMessage = null,
      )
    }
    is SuperchatAction.ContactDiscoveryFailed -> {
      // A failure marks every address-book contact with asTemporarilyUnavailable, whatever state
      // it held before.
      val deferredContacts = state.addressBookContacts.map(AddressBookContact::asTemporarilyUnavailable)
      // If a manual lookup was still in flight, its result becomes a TemporarilyUnavailable
      // contact for the queried number, or null when no query was stored. Otherwise the finished
      // result is kept unchanged.
      val exactNumberContact = if (state.manualPhoneLookupLoading) {
        state.manualPhoneLookupQuery?.let { phoneNumber ->
          AddressBookContact(
            localDisplayName = "Номер телефона",
            phoneNumber = phoneNumber,
            registrationState = ContactRegistrationState.TemporarilyUnavailable,
          )
        }
      } else {
        state.manualPhoneLookupResult
      }
      // The discoverability-saving and manual-lookup loading flags are cleared together with
      // discovery loading, so none of them stays set after a failure.
      state.copy(
        addressBookContacts = deferredContacts,
        contactDiscoveryLoading = false,
        contactDiscoveryErrorMessage = action.message,
        phoneDiscoverabilitySaving = false,
        manualPhoneLookupLoading = false,
        manualPhoneLookupResult = exactNumberContact,
      )
    }
    SuperchatAction.ClearContactDiscoveryError ->
      state.copy(contactDiscoveryErrorMessage = null)
    is SuperchatAction.PhoneDiscoverabilityLoaded ->
      state.copy(
        phoneDiscoverable = action.discoverable,
        phoneDiscoverabilityKnown = true,
        phoneDiscoverabilitySaving = false,
      )
    is SuperchatAction.SetPhoneDiscoverabilitySaving ->
      state.copy(phoneDiscoverabilitySaving = action.saving)
    is SuperchatAction.ManualPhoneLookupStarted ->
      state.copy(
        manualPhoneLookupLoading = true,
        manualPhoneLookupQuery = action.phoneNumber,
        contactDiscoveryErrorMessage = null,
        manualPhoneLookupResult =
          AddressBookContact(
            localDisplayName = "Номер телефона",
            phoneNumber = action.phoneNumber,
            registrationState = ContactRegistrationState.Checking,
          ),
      )
    is SuperchatAction.ManualPhoneLookupLoaded -> {
      // The contact is normalized once, so the address book, the matches and the stored lookup
      // result all receive the same value.
      val contact = action.contact.withConsistentRegistrationState()
      // The previous user id is read from the address book before mergeExactContact rewrites it,
      // so mergeExactMatch receives the value the number had before this result.
      val existingUserId = state.addressBookContacts
        .firstOrNull { it.phoneNumber == contact.phoneNumber }
        ?.registeredUserId
      state.copy(
        addressBookContacts = mergeExactContact(state.addressBookContacts, contact),
        contactDiscoveryMatches = mergeExactMatch(state.contactDiscoveryMatches, contact, existingUserId),
        manualPhoneLookupLoading = false,
        manualPhoneLookupResult = contact,
        contactDiscoveryErrorMessage = null,
      )
    }
    // Only the manual lookup fields are reset; contacts and matches that were already merged from
    // an earlier result stay in place.
    SuperchatAction.ClearManualPhoneLookup ->
      state.copy(
        manualPhoneLookupLoading = false,
        manualPhoneLookupQuery = null,
        manualPhoneLookupResult = null,
      )
    is SuperchatAction.ContactDiscoveryCleared ->
      state.copy(
        contactDiscoveryDisclosureOpen = false,
        contactDiscoveryAutomaticEnabled = false,
        contactPermissionState = action.permissionState,
        addressBookContacts = emptyList(),
        contactDiscoveryMatches = emptyList(),
        contactDiscoveryLoading = false,
        contactDiscoveryCheckedInSession = false,
        contactDiscoveryLastCheckedAtEpochMillis = null,
        contactDiscoveryErrorMessage = null,
        phoneDiscoverable = if (action.preservePhoneDiscoverability) state.phoneDiscoverable else false,
        phoneDiscoverabilityKnown = if (action.preservePhoneDiscoverability) state.phoneDiscoverabilityKnown else false,
        phoneDiscoverabilitySaving = false,
        manualPhoneLookupLoading = false,
        manualPhoneLookupQuery = null,
        manualPhoneLookupResult = null,
      )
    is SuperchatAction.RoomDetailsLoaded -> {
      // A null signed-in user id fails the membership check, so the room is then treated as one
      // the user has left.
      val currentUserId = state.signedInUserId
      // Each of the two branches also ends loading and clears errorMessage.
      if (currentUserId != null && action.details.members.any { it.userId == currentUserId }) {
        // Still a member: refresh the room, its member list and the direct-room mapping.
        val directPeerUserId = action.details.takeIf { it.room.kind == RoomKind.Direct }
          ?.members
          ?.singleOrNull { it.userId != currentUserId }
          ?.userId
        // The refreshed room moves to the front of the list and replaces any older copy. The
        // direct-room map is updated only for Direct rooms with exactly one other member;
        // singleOrNull yields null for zero or several others, which leaves the map unchanged.
        state.copy(
          rooms = listOf(action.details.room) + state.rooms.filterNot { it.id == action.details.room.id },
          roomMembers = state.roomMembers + (action.details.room.id to action.details.members),
          directRoomIdsByUserId = directPeerUserId?.let { userId ->
            state.directRoomIdsByUserId + (userId to action.details.room.id)
          } ?: state.directRoomIdsByUserId,
          loading = false,
          errorMessage = null,
        )
      } else {
        // No longer a member: drop the room and its member list and close any open room.
        state.copy(
          selectedRoomId = null,
          memberListOpen = false,
          rooms = state.rooms.filterNot { it.id == action.details.room.id },
          roomMembers = state.roomMembers - action.details.room.id,
          loading = false,
          errorMessage = null,
        )
      }
    }
    is SuperchatAction.MessagesLoaded -> {
      // Client ids in the server page are collected; server messages without a client id are
      // skipped by mapNotNull.
      val loadedClientIds = action.messages.mapNotNull(MessageDto::clientMessageId).toSet()
      // Local messages still Sending or Failed are kept when the server page lacks their client
      // id. For example, server [A with c1] and local [c1 Sending, c2 Failed] give [A, c2
      // message]. A local message with a null client id passes the not-in check, because the set
      // never contains null.
      val localOnly = state.messages[action.roomId].orEmpty().filter { message ->
        message.clientMessageId !in loadedClientIds &&
          (message.delivery == DeliveryState.Sending || message.delivery == DeliveryState.Failed)
      }
      // Server messages come first and the kept local ones are appended after them; every other
      // local message for the room is replaced.
      state.copy(
        messages = state.messages + (action.roomId to action.messages + localOnly),
        loading = false,
        errorMessage = null,
      )
    }
    is SuperchatAction.MessageSearchLoaded -> state.copy(
      messageSearchResults = action.hits,
      messageSearchVersion = state.messageSearchVersion + 1,
      loading = false,
      errorMessage = null,
    )
    // loading stays true until PhoneRecoveryDataLoaded or a failure resets it.
    SuperchatAction.OpenPhoneRecovery -> state.copy(phoneRecoveryOpen = true, loading = true, errorMessage = null)
    // Closing phone recovery also empties the request and user lists, so reopening it starts from
    // empty data.
    SuperchatAction.ClosePhoneRecovery -> state.copy(
      phoneRecoveryOpen = false,
      phoneRecoveries = emptyList(),
      tenantUsers = emptyList(),
      loading = false,
      errorMessage = null,
    )
    is SuperchatAction.PhoneRecoveryDataLoaded -> state.copy(
      phoneRecoveries = action.requests,
      tenantUsers = action.users,
      loading = false,
      errorMessage = null,
    )
    is SuperchatAction.PhoneRecoveryUpdated -> state.copy(
      phoneRecoveries = listOf(action.request) +
        state.phoneRecoveries.filterNot { it.requestId == action.request.requestId },
      loading = false,
      errorMessage = null,
    )
    is SuperchatAction.QueueMessage -> state.withMessage(action.message)
    is SuperchatAction.ReceiveMessage -> state.withMessage(action.message)
    is SuperchatAction.UpdateDelivery -> {
      // Only messages whose clientMessageId matches get the new delivery state. An unknown room
      // still gets an entry written, holding an empty list.
      val current = state.messages[action.roomId].orEmpty()
      state.copy(
        messages = state.messages + (action.roomId to current.map { message ->
          if (message.clientMessageId == action.clientMessageId) message.copy(delivery = action.delivery) else message
        }),
      )
    }
    is SuperchatAction.DraftChanged -> state.copy(drafts = state.drafts + (action.roomId to action.text))
    is SuperchatAction.TypingChanged -> {
      // The room's set is copied before it is edited. Adding a user who is already present or
      // removing one who is absent changes nothing, and an empty set stays in the map after the
      // last typist stops.
      val current = state.typingUsers[action.roomId].orEmpty().toMutableSet()
      if (action.typing) {
        current.add(action.userId)
      } else {
        current.remove(action.userId)
      }
      state.copy(typingUsers = state.typingUsers + (action.roomId to current))
    }
    is SuperchatAction.SetRealtimeConnected ->
      state.copy(realtimeConnected = action.connected)
    is SuperchatAction.SetE2eeDeviceReady ->
      state.copy(e2eeDeviceReady = action.ready)
    is SuperchatAction.SetVoiceRecording ->
      state.copy(voiceRecording = action.recording, errorMessage = null)
    is SuperchatAction.SetIncomingCall ->
      state.copy(incomingCall = action.invitation)
    is SuperchatAction.ClearIncomingCall ->
      if (state.incomingCall?.invitationId == action.invitationId) {
        // The call is cleared only when the invitation id matches; a clear for any other
        // invitation returns the state unchanged, so a newer call is not dismissed.
        state.copy(incomingCall = null)
      } else {
        state
      }
    is SuperchatAction.SetActiveCall ->
      state.copy(activeCall = action.invitation)
    is SuperchatAction.ClearActiveCall ->
      if (state.activeCall?.invitationId == action.invitationId) {
        // The same id check as for incoming calls applies, so a clear for a different invitation
        // is ignored.
        state.copy(activeCall = null)
      } else {
        state
      }
    is SuperchatAction.DeviceRevoked ->
      state.copy(devices = state.devices.map { current ->
        if (current.deviceId == action.device.deviceId) action.device else current
      }, loading = false, errorMessage = null)
    // loading stays true until the member data is loaded or a failure resets it.
    SuperchatAction.OpenMembers -> state.copy(memberListOpen = true, loading = true, errorMessage = null)
    // Closing resets loading even if a member load is still outstanding.
    SuperchatAction.CloseMembers -> state.copy(memberListOpen = false, loading = false, errorMessage = null)
    // loading stays true until DevicesLoaded or a failure resets it.
    SuperchatAction.OpenDevices -> state.copy(deviceRegistryOpen = true, loading = true, errorMessage = null)
    is SuperchatAction.DevicesLoaded -> state.copy(devices = action.devices, loading = false, errorMessage = null)
    is SuperchatAction.BlockedUsersLoaded -> state.copy(blockedUsers = action.users, loading = false, errorMessage = null)
    // Closing the device registry keeps the loaded devices list but resets loading and the error.
    SuperchatAction.CloseDevices -> state.copy(deviceRegistryOpen = false, loading = false, errorMessage = null)
    // Starting a refresh only cancels the load-more flag; the existing outcomes and cursor stay
    // until CallOutcomesLoaded arrives.
    SuperchatAction.CallOutcomesRefreshStarted -> state.copy(callOutcomesLoadingMore = false)
    is SuperchatAction.CallOutcomesLoaded -> {
      // A local outcome wins only when its revision is strictly higher: local 5 against remote 4
      // keeps the local one, while 4 against 4 takes the remote one. Local outcomes missing from
      // the refreshed page are dropped, because merged is built from action.outcomes alone.
      val merged = action.outcomes.map { remote ->
        val current = state.callOutcomes.firstOrNull { it.invitationId == remote.invitationId }
        if (current != null && current.revision > remote.revision) current else remote
      }
      // The list is deduplicated per invitation and sorted, and the cursor is replaced by the
      // refreshed one, which may be null.
      state.copy(
        callOutcomes = merged.highestRevisionPerInvitation().sortedCallOutcomes(),
        callOutcomesNextCursor = action.nextCursor,
        callOutcomesLoadingMore = false,
      )
    }
    // The load-more flag turns on only when a next cursor exists; with a null cursor there is no
    // page to fetch and the flag stays false.
    SuperchatAction.CallOutcomesLoadMoreStarted ->
      state.copy(
        callOutcomesLoadingMore = state.callOutcomesNextCursor != null,
        errorMessage = null,
      )
    is SuperchatAction.CallOutcomesPageLoaded -> {
      // Unlike a refresh, a page is appended to the existing outcomes before deduplication, so no
      // earlier outcome is dropped.
      val merged = (state.callOutcomes + action.outcomes).highestRevisionPerInvitation()
      state.copy(
        callOutcomes = merged.sortedCallOutcomes(),
        callOutcomesNextCursor = action.nextCursor,
        callOutcomesLoadingMore = false,
      )
    }
    is SuperchatAction.CallOutcomesPageFailed ->
      state.copy(
        callOutcomesLoadingMore = false,
        errorMessage = action.message,
      )
    is SuperchatAction.CallOutcomeUpdated -> {
      // An update is ignored only when the stored revision is strictly higher; an equal revision
      // replaces the stored outcome.
      val current = state.callOutcomes.firstOrNull { it.invitationId == action.outcome.invitationId }
      if (current != null && current.revision > action.outcome.revision) {
        state
      } else {
        // The updated outcome replaces any entry with the same invitation, and the list is then
        // re-sorted.
        val replaced = listOf(action.outcome) +
          state.callOutcomes.filterNot { it.invitationId == action.outcome.invitationId }
        state.copy(callOutcomes = replaced.sortedCallOutcomes())
      }
    }
    is SuperchatAction.Fail -> state.copy(loading = false, errorMessage = action.message)
    SuperchatAction.ClearError -> state.copy(errorMessage = null)
    // Closing a room also clears the voice recording flag and closes the member list.
    SuperchatAction.CloseRoom -> state.copy(selectedRoomId = null, memberListOpen = false, loading = false, voiceRecording = false, errorMessage = null)
    is SuperchatAction.OpenRoom -> {
      // Throws IllegalArgumentException with room_not_found when the id is not in rooms, so rooms
      // must be loaded before a room can be opened.
      require(state.rooms.any { it.id == action.roomId }) { "room_not_found" }
      // loading stays true until MessagesLoaded or another action that resets it.
      state.copy(selectedRoomId = action.roomId, loading = true, errorMessage = null)
    }
    // Sign-out returns a fresh default state, which drops messages, drafts, contacts and call data
    // together.
    SuperchatAction.SignOut -> SuperchatState()
    is SuperchatAction.AdmissionInviteCreated -> state.copy(latestInviteCode = action.inviteCode, loading = false, errorMessage = null)
    SuperchatAction.DismissAdmissionInvite -> state.copy(latestInviteCode = null)
  }

  /**
   * Upserts one message into its room's list without touching other rooms.
   */
  private fun SuperchatState.withMessage(message: MessageDto): SuperchatState {
    val current = messages[message.roomId].orEmpty()
    // A match is found on server id, or on client id when the incoming message has one. A server
    // echo with a new id but the same client id c1 therefore replaces the optimistic local
    // message.
    val replacementIndex = current.indexOfFirst { existing ->
      existing.id == message.id ||
        (message.clientMessageId != null && existing.clientMessageId == message.clientMessageId)
    }
    // The list is copied before editing, and only the first match is replaced, keeping its
    // position in the room's list.
    val updated = if (replacementIndex >= 0) {
      current.toMutableList().also { it[replacementIndex] = message }
    } else {
      // A message with no match is appended at the end.
      current + message
    }
    return copy(messages = messages + (message.roomId to updated))
  }
}
