package app.superchat.messaging.server

/**
 * Every call suspends and reports each outcome as a value of its own result type.
 */
public interface ProfileStartupResumeHandoffStore {
    public suspend fun offer(
        request: ProfileStartupResumeHandoffOfferRequest,
    ): ProfileStartupResumeHandoffOfferResult

    public suspend fun consume(
        request: ProfileStartupResumeHandoffConsumeRequest,
    ): ProfileStartupResumeHandoffConsumeResult

    public suspend fun revoke(
        request: ProfileStartupResumeHandoffRevokeRequest,
    ): ProfileStartupResumeHandoffRevokeResult
}
