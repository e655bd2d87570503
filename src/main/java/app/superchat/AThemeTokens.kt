/*
 * Groups named hex constants, written as Long because each exceeds the Int range, into one
 * stateless object that other code reads by name.
 */
package app.superchat

object AThemeTokens {
    const val PAPER = 0xFFF5F2EAL
    const val SURFACE = 0xFFFFFDF8L
    const val RAIL = 0xFF171B19L
    const val INK = 0xFF1A211DL
    const val MUTED = 0xFF667169L
    const val LINE = 0xFFD8DED7L
    const val LINE_STRONG = 0xFFC9D2CAL
    const val GREEN = 0xFF245C45L
    const val GREEN_SOFT = 0xFFDCEBE2L
    const val GREEN_PALE = 0xFFEDF5EFL
    const val CORAL = 0xFFD85A50L
    const val DARK_PRESET = 0xFF34453EL
    const val FEED = 0xFFFAF9F5L
    const val WARM = 0xFFEEE8DCL
    const val META = 0xFF5F6C64L
    const val ERROR_CONTAINER = 0xFFFFE8E4L
    const val ERROR = 0xFF8C1D18L
    const val MISSED_CALL = 0xFFB83A32L
    /**
     * Shares CORAL's value but is a separate constant, so editing one leaves the other unchanged.
     */
    const val DESTRUCTIVE = 0xFFD85A50L
}
