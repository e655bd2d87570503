/*
 * Implements an Android app-lock screen: a PIN keypad with optional strong-biometric unlock, plus
 * pure helpers that decide when unlock or relock is needed and how long to throttle after failed
 * PINs. AppUnlockScreen keeps the entered PIN and the error text as Compose state and accepts
 * digits from its keypad or from hardware keys. It hands the PIN to verifyPin, which calls the
 * caller's onVerifyPin, clears the PIN, and then either unlocks or shows a rejection or throttle
 * message. requestBiometricUnlock shows a BiometricPrompt bound to a caller-supplied Cipher and
 * returns the authenticated cipher, and finishAppLockBiometricOperation completes such a cipher
 * with fixed associated data.
 */
package app.superchat

import android.content.Context
import android.util.Log
import android.view.KeyEvent as AndroidKeyEvent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalAutofillManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher

/**
 * First lock length, applied once the failure count reaches AppLockFailuresBeforeDelay.
 */
internal const val AppLockInitialDelayMillis = 30_000L
/**
 * Upper bound on any throttle: fifteen minutes.
 */
internal const val AppLockMaximumDelayMillis = 15 * 60_000L
internal const val AppLockFailuresBeforeDelay = 5
/**
 * How long the app may stay in the background before appLockShouldRelockAfterBackground asks for a
 * relock.
 */
internal const val AppLockBackgroundDelayMillis = 30_000L
/**
 * Timestamps may run backward by up to this much before the throttle and relock checks treat the
 * clock as rolled back.
 */
internal const val AppLockClockRollbackToleranceMillis = 5_000L

internal const val AppLockInvalidateKeyOnBiometricEnrollment = true

/**
 * Fixed ASCII bytes given to updateAAD, so every biometric cipher operation here binds the same
 * associated data.
 */
internal val AppLockBiometricAssociatedData: ByteArray =
  "app.superchat/app-lock/v1".toByteArray(StandardCharsets.US_ASCII)

internal val AppLockPinKeyboardOptions: KeyboardOptions =
  KeyboardOptions(keyboardType = KeyboardType.Number)

/**
 * With a null manager nothing happens, so callers need not check for autofill support.
 */
internal fun cancelAppLockPinAutofill(autofillManager: AutofillManager?) {
  autofillManager?.cancel()
}

/**
 * Returns the milliseconds the user must still wait before another PIN attempt, or 0 when an
 * attempt is allowed now.
 */
internal fun appLockThrottleBeforeAttempt(
  state: AppLockThrottleState,
  nowEpochMillis: Long,
): Long {
  // A last attempt later than now means the clock was moved backward; apply the maximum delay
  // instead of trusting the rolled-back clock.
  if (state.lastAttemptEpochMillis > nowEpochMillis + AppLockClockRollbackToleranceMillis) {
    return AppLockMaximumDelayMillis
  }
  // Example: lockedUntil 100_000 and now 70_000 give 30_000 ms, and once now passes lockedUntil
  // the result stays at 0 rather than going negative.
  return (state.lockedUntilEpochMillis - nowEpochMillis).coerceAtLeast(0L)
}

/**
 * Builds the throttle state after one more failed PIN and stamps both the lock end and the last
 * attempt with now.
 */
internal fun appLockThrottleAfterFailure(
  state: AppLockThrottleState,
  nowEpochMillis: Long,
): AppLockThrottleState {
  val failures = state.failures + 1
  // Integer division makes the delay step up once every AppLockFailuresBeforeDelay failures, so
  // failures 1 to 4 give exponent 0 and no lock.
  val exponent = failures / AppLockFailuresBeforeDelay
  val lockDuration =
    if (exponent == 0) {
      0L
    } else {
      (AppLockInitialDelayMillis shl (exponent - 1).coerceAtMost(5))
        .coerceAtMost(AppLockMaximumDelayMillis)
    }
  // With a zero duration, lockedUntil equals now, so appLockThrottleBeforeAttempt returns 0 on the
  // next check.
  return AppLockThrottleState(
    failures = failures,
    lockedUntilEpochMillis = nowEpochMillis + lockDuration,
    lastAttemptEpochMillis = nowEpochMillis,
  )
}

/**
 * True only when a lock is configured, a user is signed in, and that user is not the one recorded
 * as unlocked; a null unlockedUserId therefore requires unlock.
 */
internal fun appLockRequiresUnlock(
  configured: Boolean,
  signedInUserId: String?,
  unlockedUserId: String?,
): Boolean =
  configured &&
    signedInUserId != null &&
    unlockedUserId != signedInUserId

/**
 * Decides whether an unlocked session must lock again after the app returns from the background.
 */
internal fun appLockShouldRelockAfterBackground(
  configured: Boolean,
  signedInUserId: String?,
  unlockedUserId: String?,
  backgroundedAtEpochMillis: Long?,
  nowEpochMillis: Long,
): Boolean {
  // Only a session that is currently unlocked for the signed-in user can be relocked; otherwise
  // the unlock check above already applies.
  if (!configured || signedInUserId == null || unlockedUserId != signedInUserId) return false
  // No recorded background time means the app never left the foreground, so no relock is needed.
  val backgroundedAt = backgroundedAtEpochMillis ?: return false
  // Example with a 30 s delay and 5 s tolerance: 40_000 relocks, 10_000 does not, -3_000 does not,
  // and -6_000 relocks.
  val backgroundDuration = nowEpochMillis - backgroundedAt
  // A duration far below zero means the clock moved backward; treat it as expired.
  return backgroundDuration >= AppLockBackgroundDelayMillis ||
    backgroundDuration < -AppLockClockRollbackToleranceMillis
}

/**
 * Only the three cancel codes leave the screen silently locked; every other code, lockout
 * included, leads to the PIN fallback message.
 */
internal fun appLockBiometricErrorDisposition(errorCode: Int): AppLockBiometricErrorDisposition =
  when (errorCode) {
    BiometricPrompt.ERROR_CANCELED,
    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
    BiometricPrompt.ERROR_USER_CANCELED,
    -> AppLockBiometricErrorDisposition.StayLocked

    else -> AppLockBiometricErrorDisposition.OfferPinFallback
  }

/**
 * The associated data must be supplied before doFinal. In an AEAD mode, data sealed with different
 * associated bytes fails authentication in doFinal instead of returning plaintext.
 */
internal fun Cipher.finishAppLockBiometricOperation(input: ByteArray): ByteArray {
  updateAAD(AppLockBiometricAssociatedData)
  return doFinal(input)
}

internal fun logBiometricFailure(
  operation: String,
  cause: Throwable,
) {
  // Logs only the exception's class name, not its message or stack.
  Log.w("SuperchatAppLock", "Biometric $operation failed (${cause.javaClass.simpleName})")
}

internal fun biometricAvailable(context: Context): Boolean {
  val manager = BiometricManager.from(context)
  // Only strong (class 3) biometrics count, and any status other than success, such as no hardware
  // or nothing enrolled, yields false.
  return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
    BiometricManager.BIOMETRIC_SUCCESS
}

/**
 * Shows a strong-biometric prompt tied to the given cipher and reports through exactly one of the
 * two callbacks, or through neither when the user cancels.
 */
internal fun FragmentActivity.requestBiometricUnlock(
  cipher: Cipher?,
  onSuccess: (Cipher) -> Unit,
  onUnavailable: (String) -> Unit,
) {
  // A null cipher fails here before any prompt, because the prompt must carry a CryptoObject for
  // the result to include an authenticated cipher.
  if (!biometricAvailable(this) || cipher == null) {
    onUnavailable("Сильная биометрия недоступна. Используйте PIN.")
    return
  }
  BiometricPrompt(
    this,
    ContextCompat.getMainExecutor(this),
    object : BiometricPrompt.AuthenticationCallback() {
      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // Success without a crypto object cannot unlock anything that depends on the cipher, so it
        // is reported like a failure.
        val authenticated = result.cryptoObject?.cipher
        if (authenticated == null) {
          onUnavailable("Не удалось подтвердить биометрию. Используйте PIN.")
          return
        }
        onSuccess(authenticated)
      }

      override fun onAuthenticationError(
        errorCode: Int,
        errString: CharSequence,
      ) {
        // A fingerprint that does not match is not handled here; the prompt stays open, and only
        // terminal errors reach this callback.
        when (appLockBiometricErrorDisposition(errorCode)) {
          // Cancellation keeps the lock without showing the PIN fallback message.
          AppLockBiometricErrorDisposition.StayLocked -> Unit
          AppLockBiometricErrorDisposition.OfferPinFallback ->
            onUnavailable("Не удалось подтвердить биометрию. Используйте PIN.")
        }
      }
    },
  ).authenticate(
    BiometricPrompt.PromptInfo.Builder()
      .setTitle("Разблокировать superchat")
      .setSubtitle("Подтвердите вход сильной биометрией")
      .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
      .setNegativeButtonText("Использовать PIN")
      .build(),
    BiometricPrompt.CryptoObject(cipher),
  )
}

/**
 * The PIN lives only in this composable's state. onBiometric receives a callback that the
 * biometric flow uses to show an error message here.
 */
@Composable
fun AppUnlockScreen(
  biometricEnabled: Boolean,
  onVerifyPin: (String) -> AppLockPinVerification,
  onBiometric: (((String) -> Unit) -> Unit)?,
  onUnlocked: () -> Unit,
) {
  var pin by remember { mutableStateOf("") }
  var error by remember { mutableStateOf<String?>(null) }
  val autofillManager = LocalAutofillManager.current
  val keyboard = LocalSoftwareKeyboardController.current
  val focus = remember { FocusRequester() }
  // Runs once per entry into composition: hides any soft keyboard, stops autofill from offering
  // the PIN field, and focuses the column so hardware keys reach onPreviewKeyEvent.
  LaunchedEffect(Unit) {
    keyboard?.hide()
    cancelAppLockPinAutofill(autofillManager)
    focus.requestFocus()
  }
  Surface(modifier = Modifier.fillMaxSize(), color = androidBackground) {
    Column(
      Modifier
        .fillMaxSize()
        .focusRequester(focus)
        .onPreviewKeyEvent { event ->
          val native = event.nativeKeyEvent
          when {
            // Only key-down events are handled, so a single press is not counted twice on key-up.
            native.action != AndroidKeyEvent.ACTION_DOWN -> false
            native.keyCode == AndroidKeyEvent.KEYCODE_DEL -> {
              // dropLast on an empty PIN returns an empty string, so repeated deletes are
              // harmless.
              pin = pin.dropLast(1)
              true
            }
            native.keyCode == AndroidKeyEvent.KEYCODE_ENTER -> {
              verifyPin(onVerifyPin, autofillManager, onUnlocked, { pin }, { pin = it }, { error = it })
              true
            }
            // unicodeChar maps the physical key to its character, so both number-row and numpad
            // digits are accepted.
            native.unicodeChar.toChar() in '0'..'9' -> {
              pin = appendAppLockDigit(pin, native.unicodeChar.toChar())
              error = null
              true
            }
            else -> false
          }
        }
        .focusable()
        .verticalScroll(rememberScrollState())
        .safeDrawingPadding()
        .imePadding()
        .padding(horizontal = 28.dp, vertical = 20.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Image(
        painter = painterResource(R.drawable.pepper_relay),
        contentDescription = null,
        modifier = Modifier.size(54.dp),
      )
      Text(
        "superchat",
        color = androidPrimary,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
      )
      Text(
        "Введите ПИН-код",
        modifier = Modifier.padding(top = 28.dp).semantics { heading() },
        style = MaterialTheme.typography.headlineSmall,
      )
      Text(
        "Чтобы открыть superchat",
        modifier = Modifier.padding(top = 7.dp, bottom = 26.dp),
        color = androidMuted,
      )
      Row(
        modifier =
          Modifier
            .height(40.dp)
            // The digit dots are exposed to accessibility as a single node with the entered count.
            .clearAndSetSemantics {
              // Announces only the count of digits, never the digits themselves.
              contentDescription = "ПИН-код: введено ${pin.length} цифр"
            },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // At least four dots are always drawn, and the row grows to match longer PINs. Example: 2
        // digits show 2 filled dots out of 4, and 6 digits show 6 filled dots.
        repeat(4.coerceAtLeast(pin.length)) { index ->
          Box(
            modifier =
              Modifier.size(12.dp).background(
                if (index < pin.length) androidPrimary else androidBorder,
                CircleShape,
              ),
          )
        }
      }
      // A polite live region makes screen readers read out the rejection or throttle text when it
      // appears.
      error?.let {
        Text(
          it,
          modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
          color = MaterialTheme.colorScheme.error,
        )
      }
      Column(
        modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // The last row places the biometric key, 0 and delete beneath the digit grid.
        listOf(
          listOf("1", "2", "3"),
          listOf("4", "5", "6"),
          listOf("7", "8", "9"),
          listOf("bio", "0", "delete"),
        ).forEach { keys ->
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
          ) {
            keys.forEach { key ->
              val enabled = key != "bio" || (biometricEnabled && onBiometric != null)
              Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
              ) {
                Surface(
                  onClick = {
                    when (key) {
                      "bio" -> onBiometric?.invoke { error = it }
                      "delete" -> {
                        pin = pin.dropLast(1)
                        error = null
                      }
                      else -> enterDigit(key, { pin }, { pin = it }) { error = null }
                    }
                  },
                  enabled = enabled,
                  modifier = Modifier.size(64.dp),
                  shape = CircleShape,
                  color = Color(0xFFF0F2ED),
                ) {
                  // A disabled biometric key keeps its empty circle, so the grid columns stay
                  // aligned.
                  Box(contentAlignment = Alignment.Center) {
                    when (key) {
                      "bio" ->
                        if (enabled) {
                          Icon(
                            Icons.Outlined.Fingerprint,
                            contentDescription = "Использовать биометрию",
                            modifier = Modifier.size(28.dp),
                            tint = androidPrimary,
                          )
                        }
                      "delete" ->
                        Icon(
                          Icons.AutoMirrored.Outlined.Backspace,
                          contentDescription = "Удалить цифру",
                          tint = androidMuted,
                        )
                      else -> Text(key, color = androidInk, fontSize = 28.sp)
                    }
                  }
                }
                if (key == "bio" && enabled) {
                  Text(
                    "Отпечаток пальца",
                    modifier = Modifier.padding(top = 4.dp),
                    color = androidMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                  )
                }
              }
            }
          }
        }
      }
      Button(
        onClick = {
          verifyPin(onVerifyPin, autofillManager, onUnlocked, { pin }, { pin = it }, { error = it })
        },
        enabled = pin.length >= 4,
        modifier = Modifier.widthIn(max = 340.dp).fillMaxWidth().padding(top = 24.dp).heightIn(min = 54.dp),
      ) {
      }
    }
  }
}

/**
 * Attempts verification of the current PIN, takes lambdas in place of the composable's state, and
 * is shared by the Enter key and the button.
 */
private fun verifyPin(
  onVerifyPin: (String) -> AppLockPinVerification,
  autofillManager: AutofillManager?,
  onUnlocked: () -> Unit,
  currentPin: () -> String,
  clearPin: (String) -> Unit,
  setError: (String?) -> Unit,
) {
  val pin = currentPin()
  // PINs shorter than 4 or longer than 6 digits are ignored silently, without calling onVerifyPin
  // or showing an error.
  if (pin.length !in 4..6) return
  when (val verification = onVerifyPin(pin)) {
    AppLockPinVerification.Success -> {
      // Every outcome clears the entered PIN, so a rejected or throttled PIN cannot be resubmitted
      // by pressing Enter again.
      clearPin("")
      // Autofill is cancelled again before leaving the screen, so the accepted PIN is not offered
      // for saving.
      cancelAppLockPinAutofill(autofillManager)
      onUnlocked()
    }

    is AppLockPinVerification.Rejected -> {
      clearPin("")
      setError("Неверный ПИН-код. До паузы: ${verification.remainingBeforeDelay}")
    }

    is AppLockPinVerification.Throttled -> {
      clearPin("")
      setError("Повторите через ${verification.retryAfterSeconds} сек.")
    }
  }
}

/**
 * single() requires the key label to be exactly one character, which the digit labels in the
 * keypad are.
 */
private fun enterDigit(
  digit: String,
  currentPin: () -> String,
  updatePin: (String) -> Unit,
  clearError: () -> Unit,
) {
  updatePin(appendAppLockDigit(currentPin(), digit.single()))
  clearError()
}

/**
 * Returns the PIN unchanged for a non-digit or when 6 digits are already present. Example: "12345"
 * plus '7' gives "123457", and "123456" plus '7' stays "123456".
 */
internal fun appendAppLockDigit(
  pin: String,
  digit: Char,
): String = if (digit in '0'..'9' && pin.length < 6) pin + digit else pin
