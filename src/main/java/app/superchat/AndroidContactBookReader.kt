/*
 * Reads the phone-number rows from the Android contacts provider and returns them as a
 * ContactBookSnapshot. readSnapshot checks READ_CONTACTS and queries phone data rows sorted by
 * display name. It then passes the collected LocalPhoneRow list to
 * ContactDiscoveryCandidateFactory twice: once to build the local contacts and once to build the
 * discovery candidates.
 */
package app.superchat

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

class AndroidContactBookReader(context: Context) {
    /**
     * Only the application context is kept, so the reader does not hold on to the caller's
     * context.
     */
    private val applicationContext = context.applicationContext
    private val resolver: ContentResolver = applicationContext.contentResolver

    fun readSnapshot(): ContactBookSnapshot {
        // The contacts permission is checked on every read; a revoked permission surfaces as
        // ContactPermissionRevokedException.
        val permission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            throw ContactPermissionRevokedException()
        }

        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
        )
        val importedRows = try {
            val rows = mutableListOf<LocalPhoneRow>()
            // query can return null, for example when the provider is unavailable; use is then
            // skipped and the snapshot is built from an empty row list.
            resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC",
            )?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val normalizedNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
                // The name and number columns are required, and a missing one throws
                // IllegalStateException. The normalized-number column is optional, and when it is
                // absent every row gets a null normalizedPhoneNumber.
                check(nameIndex >= 0 && numberIndex >= 0) { "contacts_projection_invalid" }

                while (cursor.moveToNext()) {
                    val rawNumber = cursor.getString(numberIndex).orEmpty()
                    // Rows with a null or blank number are dropped, while a contact with two
                    // numbers yields two rows.
                    if (rawNumber.isBlank()) continue
                    rows += LocalPhoneRow(
                        displayName = cursor.getString(nameIndex).orEmpty(),
                        rawPhoneNumber = rawNumber,
                        normalizedPhoneNumber = normalizedNumberIndex.takeIf { it >= 0 }?.let(cursor::getString),
                    )
                }
            }
            rows.toList()
        } catch (e: SecurityException) {
            throw ContactPermissionRevokedException()
        }
        return ContactBookSnapshot(
            contacts = ContactDiscoveryCandidateFactory.localContacts(importedRows),
            candidates = ContactDiscoveryCandidateFactory.create(importedRows),
        )
    }
}
