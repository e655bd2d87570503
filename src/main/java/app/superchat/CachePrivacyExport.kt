/*
 * Resolves the app's cache directory and hands the export download to
 * downloadPrivacyExportToCache, returning the file it produces.
 */
package app.superchat

import android.app.Application

import app.superchat.messaging.domain.PrivacyExportDownloadDto

import java.io.File

internal suspend fun SuperchatViewModel.cachePrivacyExport(download: PrivacyExportDownloadDto): File {
    val cacheDirectory = getApplication<Application>().cacheDir
    return downloadPrivacyExportToCache(download, cacheDirectory)
}
