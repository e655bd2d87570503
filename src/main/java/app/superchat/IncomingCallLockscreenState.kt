package app.superchat

/**
 * Признак включается только после durable-записи входящего интента, который разрешено
 * показывать поверх экрана блокировки; в остальных случаях он снимается.
 */
data class IncomingCallLockscreenState(
    val enabled: Boolean = false,
) {
    /**
     * Both checks must hold: a non-durable record clears the flag even when the intent may show
     * over the lockscreen.
     */
    fun afterVerifiedPushIntent(
        intent: AndroidVerifiedPushIntent?,
        recordDisposition: AndroidPushRecordDisposition,
    ): IncomingCallLockscreenState = copy(
        enabled = recordDisposition.isDurablePending &&
            intent.shouldAllowVerifiedPushIntentOverLockscreen()
    )

    fun afterBoundary(
        boundary: IncomingCallLockscreenBoundary,
    ): IncomingCallLockscreenState = when (boundary) {
        // This when is exhaustive, so a new boundary will not compile until it is handled here.
        IncomingCallLockscreenBoundary.ActivityStopped,
        IncomingCallLockscreenBoundary.Timeout -> copy(enabled = false)
    }
}
