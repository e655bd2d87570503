/*
 * Returns the room's draft text from messageCache, which may be null.
 */
package app.superchat

internal suspend fun SuperchatViewModel.loadCachedDraft(roomId: String): String? = messageCache.draft(roomId)
