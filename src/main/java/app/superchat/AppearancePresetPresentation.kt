/*
 * Display data for one appearance preset: its text plus selected and locked flags.
 */
package app.superchat

internal data class AppearancePresetPresentation(
    val title: String,
    val description: String,
    val selected: Boolean,
    val locked: Boolean,
)
