/*
 * Decides how Android startup should proceed. It runs startup stages under deadlines, turns the
 * server's startup policy and the installed version into a blocking state, and maps failures to
 * offline or retryable states. A null result from the policy check means nothing in the policy
 * blocks startup. Version checks parse both strings as MAJOR.MINOR.PATCH and compare the three
 * numbers in order. Any state other than Ready blocks private content.
 */
package app.superchat

import app.superchat.messaging.MessagingServiceState
import app.superchat.messaging.MessagingStartupPolicyDto
import java.io.IOException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

const val SupportedAndroidStartupContractVersion = 1
const val AndroidRestoreSessionTimeoutMillis = 12_000L
const val AndroidInitialSyncTimeoutMillis = 15_000L

internal suspend fun <T> androidStartupDeadline(
    timeoutMillis: Long,
    stage: String,
    block: suspend () -> T,
): T = try {
    withTimeout(timeoutMillis) { block() }
} catch (cause: TimeoutCancellationException) {
    // The timeout is rethrown as its own exception carrying the stage name, so callers can tell
    // which stage ran out of time.
    throw AndroidStartupTimeoutException(stage)
}

internal fun AndroidStartupState.blocksPrivateContent(): Boolean = this !is AndroidStartupState.Ready

internal fun androidStartupPolicyState(
    policy: MessagingStartupPolicyDto,
    installedVersion: String,
): AndroidStartupState? {
    if (policy.contractVersion != SupportedAndroidStartupContractVersion) {
        return AndroidStartupState.RetryableFailure("Версия протокола запуска не поддерживается")
    }
    if (policy.serviceState == MessagingServiceState.MAINTENANCE) {
        return AndroidStartupState.Maintenance(policy.retryAfterEpochSeconds)
    }
    val required = policy.minimumClientVersions.android ?: return null
    val comparison = compareSemanticVersions(installedVersion, required)
    // A version that fails to parse, such as "1.2", counts as too old, so the update screen is
    // shown; "2.0.0" against a required "1.9.9" compares positive and yields null.
    return if (comparison == null || comparison < 0) {
        AndroidStartupState.UpdateRequired(required)
    } else {
        null
    }
}

internal fun androidStartupFailureState(failure: Throwable): AndroidStartupState = when (failure) {
    is IOException -> AndroidStartupState.Offline()
    else -> AndroidStartupState.RetryableFailure("Не удалось открыть приложение")
}

// MAJOR.MINOR.PATCH with an optional pre-release or build suffix.
private val AndroidReleaseVersion =
    Regex("""^(\d{1,5})\.(\d{1,5})\.(\d{1,5})(?:[-+][0-9A-Za-z.-]{1,32})?$""")

internal fun compareSemanticVersions(left: String, right: String): Int? {
    val leftParts = compareSemanticVersionsCore(left) ?: return null
    val rightParts = compareSemanticVersionsCore(right) ?: return null
    // Only the numbers are compared, so "1.2.3-beta" equals "1.2.3". Parts compare as integers:
    // "1.10.0" beats "1.9.0" at the second part.
    for (index in 0 until 3) {
        val comparison = leftParts[index].compareTo(rightParts[index])
        if (comparison != 0) {
            return comparison
        }
    }
    return 0
}

private fun compareSemanticVersionsCore(value: String): List<Int>? {
    val match = AndroidReleaseVersion.matchEntire(value) ?: return null
    // The suffix group does not capture, so groups 1 to 3 are exactly the three numbers. At most
    // five digits each always fits in an Int.
    return match.groupValues.drop(1).take(3).map { part ->
        part.toIntOrNull() ?: return null
    }
}
