/*
 * Checks a source video's size, duration and display size against fixed limits and builds a plan:
 * whether to re-encode, an optional downscaled size, and a video bitrate that fits the clip into a
 * fixed output budget.
 */
package app.superchat

import kotlin.math.roundToInt

object AndroidVideoTranscodePolicy {
    const val MaximumSourceBytes = 100L * 1024L * 1024L
    const val MaximumDurationMillis = 3L * 60L * 1000L
    const val MaximumUploadBytes = 25L * 1024L * 1024L
    const val MaximumOutputLongEdge = 1280
    const val AudioBitrate = 96_000L
    private const val PassthroughThresholdBytes = 8L * 1024L * 1024L
    private const val OutputBudgetBytes = 23L * 1024L * 1024L
    private const val MinimumVideoBitrate = 400_000
    private const val MaximumVideoBitrate = 2_500_000
    private const val MaximumSourceDimension = 8_192
    private const val MaximumSourcePixels = 33_177_600L

    fun plan(sourceSizeBytes: Long, metadata: VideoMetadata): VideoTranscodePlan {
        require(sourceSizeBytes in 1..MaximumSourceBytes) { "video_source_size_invalid" }
        require(metadata.durationMillis in 1..MaximumDurationMillis) { "video_duration_invalid" }
        require(metadata.displayWidth in 1..MaximumSourceDimension && metadata.displayHeight in 1..MaximumSourceDimension &&
            metadata.displayWidth.toLong() * metadata.displayHeight.toLong() <= MaximumSourcePixels) { "video_dimensions_invalid" }
        val longEdge = maxOf(metadata.displayWidth, metadata.displayHeight)
        val passthrough = sourceSizeBytes <= PassthroughThresholdBytes && longEdge <= MaximumOutputLongEdge
        // Duration rounds up to whole seconds, so 180,000 ms gives 180 s and 1 ms gives 1 s.
        val seconds = ((metadata.durationMillis + 999) / 1_000).coerceAtLeast(1)
        // The 23 MiB budget in bits is spread over the seconds, minus audio; 180 s gives 1,071,877
        // minus 96,000, or 975,877 bit/s.
        val averageVideoBitrate = ((OutputBudgetBytes * 8) / seconds) - AudioBitrate
        val bitrate = averageVideoBitrate.coerceAtLeast(MinimumVideoBitrate.toLong()).coerceAtMost(MaximumVideoBitrate.toLong()).toInt()
        // A 1920x1080 source scales by 1280/1920 to 1280x720.
        val scale = MaximumOutputLongEdge.toDouble()/longEdge
        // Width and height stay null unless re-encoding with a long edge over 1280.
        val width = if (!passthrough && longEdge > MaximumOutputLongEdge) evenDimension((metadata.displayWidth * scale).roundToInt()) else null
        val height = if (!passthrough && longEdge > MaximumOutputLongEdge) evenDimension((metadata.displayHeight * scale).roundToInt()) else null
        return VideoTranscodePlan(!passthrough, width, height, bitrate)
    }

    /**
     * Rounds down to an even number of at least 2, so 721 becomes 720.
     */
    private fun evenDimension(value: Int): Int = (value.coerceAtLeast(2) / 2) * 2
}
