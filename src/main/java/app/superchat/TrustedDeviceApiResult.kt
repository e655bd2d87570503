package app.superchat

/**
 * TerminalNotFound holds no value and, through Nothing, fits a result of any T.
 */
internal sealed interface TrustedDeviceApiResult<out T> {
    data class Authoritative<T>(val value: T) : TrustedDeviceApiResult<T>
    data object TerminalNotFound : TrustedDeviceApiResult<Nothing>
}
