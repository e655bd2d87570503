/*
 * Holds whether to transcode a video, its optional target size and its bitrate.
 */
package app.superchat

data class VideoTranscodePlan(
    val transcode: Boolean,
    val targetWidth: Int?,
    val targetHeight: Int?,
    val videoBitrate: Int,
)
