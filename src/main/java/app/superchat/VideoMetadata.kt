package app.superchat

/**
 * A video's duration and its size as displayed, that is after its rotation is applied.
 */
data class VideoMetadata(
    val durationMillis: Long,
    val displayWidth: Int,
    val displayHeight: Int,
)
