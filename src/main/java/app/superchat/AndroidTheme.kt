/*
 * Defines the app's Material 3 light theme: fixed brand colors, role-based semantic colors, a text
 * scale, and a composable wrapper that applies them. Semantic colors are resolved through
 * androidSemanticColorToken when the file's top-level values initialize, and then feed the color
 * scheme. SuperchatAndroidTheme reads a boolean font flag from SharedPreferences and keeps it in
 * Compose state through a listener. Whenever that state changes, it rebuilds the typography with a
 * new font family and hands the result to MaterialTheme.
 */
package app.superchat

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val AndroidPrimary = Color(0xFF245C45)
val AndroidPrimarySoft = Color(0xFFDCEBE2)
val AndroidPrimaryPale = Color(0xFFEDF5EF)
val AndroidBackground = Color(0xFFFFFDF8)
val AndroidFeed = Color(0xFFFAF9F5)
val AndroidPaper = Color(0xFFF5F2EA)
val AndroidInk = Color(0xFF1A211D)
val AndroidMuted = Color(0xFF667169)
val AndroidMeta = Color(0xFF5F6C64)
val AndroidBorder = Color(0xFFD8DED7)
val AndroidBorderStrong = Color(0xFFC9D2CA)
val AndroidCoral = Color(0xFFD85A50)
/**
 * These four colors come from the role lookup below rather than from literals, so each role's
 * value is defined in one place; Destructive resolves to the same value as AndroidCoral.
 */
val AndroidError = Color(androidSemanticColorToken(AndroidSemanticColorRole.Error))
val AndroidErrorContainer = Color(androidSemanticColorToken(AndroidSemanticColorRole.ErrorContainer))
val AndroidDestructive = Color(androidSemanticColorToken(AndroidSemanticColorRole.Destructive))
val AndroidMissedCall = Color(androidSemanticColorToken(AndroidSemanticColorRole.MissedCall))

/**
 * Slots not passed here keep lightColorScheme's defaults; error and onErrorContainer share
 * AndroidError, so text on an error container uses the error color itself.
 */
private val AndroidLightColorScheme = lightColorScheme(
    primary = AndroidPrimary,
    onPrimary = Color.White,
    primaryContainer = AndroidPrimarySoft,
    onPrimaryContainer = AndroidInk,
    secondary = AndroidCoral,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFF5DAD5),
    onSecondaryContainer = AndroidInk,
    background = AndroidBackground,
    onBackground = AndroidInk,
    surface = AndroidBackground,
    onSurface = AndroidInk,
    surfaceVariant = AndroidPrimaryPale,
    onSurfaceVariant = AndroidMuted,
    error = AndroidError,
    onError = Color.White,
    errorContainer = AndroidErrorContainer,
    onErrorContainer = AndroidError,
    outline = AndroidBorder,
    outlineVariant = AndroidBorderStrong,
)

/**
 * Each weight maps to one file, and the typography below uses only W400 to W700 (Normal, Medium,
 * SemiBold, Bold), so every style finds an exact match.
 */
private val Manrope = FontFamily(
    Font(R.font.manrope_regular, FontWeight.W400),
    Font(R.font.manrope_medium, FontWeight.W500),
    Font(R.font.manrope_semibold, FontWeight.W600),
    Font(R.font.manrope_bold, FontWeight.W700),
)

/**
 * Only eleven of the fifteen Material slots are set; displayLarge, displayMedium, headlineLarge
 * and headlineMedium keep the library defaults.
 */
val AndroidTypography = Typography(
    displaySmall = TextStyle(
        fontFamily = Manrope,
        fontSize = 34.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 42.sp,
        letterSpacing = (-0.8).sp,
    ),
    headlineSmall = TextStyle(
        fontFamily = Manrope,
        fontSize = 24.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 31.sp,
        letterSpacing = (-0.35).sp,
    ),
    titleLarge = TextStyle(
        fontFamily = Manrope,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 26.sp,
        letterSpacing = (-0.25).sp,
    ),
    titleMedium = TextStyle(
        fontFamily = Manrope,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
    ),
    titleSmall = TextStyle(
        fontFamily = Manrope,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 22.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = Manrope,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 23.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = Manrope,
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 22.sp,
    ),
    bodySmall = TextStyle(
        fontFamily = Manrope,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 18.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = Manrope,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 20.sp,
    ),
    labelMedium = TextStyle(
        fontFamily = Manrope,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 18.sp,
    ),
    labelSmall = TextStyle(
        fontFamily = Manrope,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp,
    ),
)

/**
 * The when has no else branch, so adding a role will not compile until it gets a value here; each
 * result is an ARGB Long for Color(Long).
 */
fun androidSemanticColorToken(role: AndroidSemanticColorRole): Long = when (role) {
    AndroidSemanticColorRole.Error -> 0xFF8C1D18
    AndroidSemanticColorRole.ErrorContainer -> 0xFFFFE8E4
    AndroidSemanticColorRole.Destructive -> 0xFFD85A50
    AndroidSemanticColorRole.MissedCall -> 0xFFB83A32
}

@Composable
fun SuperchatAndroidTheme(content: @Composable () -> Unit) {
    // Follow the font flag in SharedPreferences so the whole app re-themes
    // (via MaterialTheme recomposition) as soon as it changes.
    val context = LocalContext.current
    // Keyed on nothing, so the preferences lookup runs once for as long as this call stays in the
    // composition.
    val sharedPrefs = remember {
        context.getSharedPreferences("conversation-appearance", Context.MODE_PRIVATE)
    }
    // The initial read defaults to false when the key is absent; later changes arrive only through
    // the listener below.
    var useMontserrat by remember {
        mutableStateOf(sharedPrefs.getBoolean("superchat-font", false))
    }
    // Keyed on sharedPrefs, so the listener is registered once, and onDispose removes it when the
    // theme leaves composition, stopping updates to state that is no longer shown.
    DisposableEffect(sharedPrefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "superchat-font") {
                useMontserrat = sharedPrefs.getBoolean(key, false)
            }
        }
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // This runs on every recomposition; remember below compares its key by equality, so an equal
    // family does not force the typography to be rebuilt.
    val fontFamily = if (useMontserrat) FontFamily(Font(R.font.montserrat)) else FontFamily.SansSerif
    // All fifteen slots get the chosen family, which replaces Manrope while keeping every other
    // property; for example, titleLarge stays 20.sp SemiBold with a 26.sp line height.
    val themeTypography = remember(fontFamily) {
        AndroidTypography.copy(
            displayLarge = AndroidTypography.displayLarge.copy(fontFamily = fontFamily),
            displayMedium = AndroidTypography.displayMedium.copy(fontFamily = fontFamily),
            displaySmall = AndroidTypography.displaySmall.copy(fontFamily = fontFamily),
            headlineLarge = AndroidTypography.headlineLarge.copy(fontFamily = fontFamily),
            headlineMedium = AndroidTypography.headlineMedium.copy(fontFamily = fontFamily),
            headlineSmall = AndroidTypography.headlineSmall.copy(fontFamily = fontFamily),
            titleLarge = AndroidTypography.titleLarge.copy(fontFamily = fontFamily),
            titleMedium = AndroidTypography.titleMedium.copy(fontFamily = fontFamily),
            titleSmall = AndroidTypography.titleSmall.copy(fontFamily = fontFamily),
            bodyLarge = AndroidTypography.bodyLarge.copy(fontFamily = fontFamily),
            bodyMedium = AndroidTypography.bodyMedium.copy(fontFamily = fontFamily),
            bodySmall = AndroidTypography.bodySmall.copy(fontFamily = fontFamily),
            labelLarge = AndroidTypography.labelLarge.copy(fontFamily = fontFamily),
            labelMedium = AndroidTypography.labelMedium.copy(fontFamily = fontFamily),
            labelSmall = AndroidTypography.labelSmall.copy(fontFamily = fontFamily),
        )
    }
    // The color scheme is always the fixed light one; only typography varies with the stored flag.
    MaterialTheme(
        colorScheme = AndroidLightColorScheme,
        typography = themeTypography,
        content = content,
    )
}
