package app.superchat

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SuperchatViewModel.fetchPrivacyExportDownload(
    requestId: String,
    expectedEpoch: Long,
    expectedUserId: String,
): File? {
    // The request runs before the session check because the session can change while it is in
    // flight.
    val download = rest.privacyExportDownload(requestId)
    // Discard the response if the signed-in session no longer matches the one that asked for it.
    if (!privacyResponseBelongsToSession(
            expectedEpoch,
            expectedUserId,
            authenticationEpoch,
            session?.userId,
        )
    ) {
        return null
    }
    // Writes the file on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        cachePrivacyExport(download)
    }
}
