/*
 * Gives each theme colour a lower-case top-level alias. Kotlin keeps each alias as a static field
 * set once when this file's class initialises.
 */
package app.superchat

/**
 * The lower-case names the screens read; each points at its colour in AndroidTheme.kt. They live
 * in their own file because a getter of the same JVM name there would clash.
 */
val androidPrimary = AndroidPrimary
val androidPrimarySoft = AndroidPrimarySoft
val androidBackground = AndroidBackground
val androidFeed = AndroidFeed
val androidPaper = AndroidPaper
val androidInk = AndroidInk
val androidMuted = AndroidMuted
val androidMeta = AndroidMeta
val androidBorder = AndroidBorder
val androidBorderStrong = AndroidBorderStrong
val androidError = AndroidError
val androidErrorContainer = AndroidErrorContainer
val androidDestructive = AndroidDestructive
val androidMissedCall = AndroidMissedCall
/**
 * The tab highlight is an alias of the primary colour, not a colour of its own, so changing the
 * primary colour changes the active tab too.
 */
val androidTabActive = AndroidPrimary
