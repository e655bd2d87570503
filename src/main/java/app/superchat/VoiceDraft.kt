/*
 * Pairs a prepared voice draft file with its identifier and room.
 */
package app.superchat

import java.io.File

internal data class VoiceDraft(val id: String, val roomId: String, val file: File)
