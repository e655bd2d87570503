/*
 * Builds an invitation message and opens the system share sheet for it: launchContactInvitation
 * takes the text from contactInvitationText, wraps it in a plain-text ACTION_SEND intent and shows
 * a chooser titled with the contact's name, retrying once with a generic title if that start
 * throws.
 */
package app.superchat

import android.content.Context
import android.content.Intent

internal fun contactInvitationText(sharedInviteCode: String): String = buildString {
    append(
        "Присоединяйтесь ко мне в superchat — личном мессенджере с аудио- и видеозвонками. " +
            "Скачать приложение: https://messenger.example/",
    )
    // A blank code, including the empty one launchContactInvitation passes, gets the
    // send-separately sentence instead.
    if (sharedInviteCode.isNotBlank()) {
        append(" Код приглашения: ")
        append(sharedInviteCode)
    } else {
        append(" Код приглашения я пришлю отдельно.")
    }
}

internal fun contactShareInviteIntent(message: String): Intent =
    Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, message)
    }

internal fun launchContactInvitation(context: Context, contact: AddressBookContact) {
    val message = contactInvitationText(sharedInviteCode = "")
    val chooser = Intent.createChooser(
        contactShareInviteIntent(message),
        "Пригласить ${contact.localDisplayName}",
    )
    runCatching {
        context.startActivity(chooser)
    }.onFailure {
        // Retry with a generic chooser title.
        context.startActivity(
            Intent.createChooser(contactShareInviteIntent(message), "Поделиться приглашением"),
        )
    }
}
