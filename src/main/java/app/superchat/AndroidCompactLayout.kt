/*
 * Chooses which call and poll buttons fit in the chat header, and the home padding, from window
 * width and font scale.
 */
package app.superchat

internal data class AndroidCompactLayout(
    val showAudioCallInHeader: Boolean,
    val showVideoCallInHeader: Boolean,
    val showPollInHeader: Boolean,
    val homeHorizontalPaddingDp: Int,
)

internal fun androidCompactLayout(windowWidthDp: Int, fontScale: Float): AndroidCompactLayout {
    val largeText = fontScale >= 1.3f
    return when {
        // Width bounds are inclusive, and large text hides one more button in each tier. Example:
        // width 360 at scale 1.3 hides even the audio button.
        windowWidthDp <= 360 -> AndroidCompactLayout(
            showAudioCallInHeader = !largeText,
            showVideoCallInHeader = false,
            showPollInHeader = false,
            homeHorizontalPaddingDp = 14,
        )

        windowWidthDp <= 390 -> AndroidCompactLayout(
            showAudioCallInHeader = true,
            showVideoCallInHeader = !largeText,
            showPollInHeader = false,
            homeHorizontalPaddingDp = 16,
        )

        else -> AndroidCompactLayout(
            showAudioCallInHeader = true,
            showVideoCallInHeader = true,
            showPollInHeader = !largeText,
            homeHorizontalPaddingDp = 18,
        )
    }
}
