package app.superchat.messaging.server

/** Result of CAS; an applied result returns only the next opaque version. */
public sealed interface LiveKitCapacityExternalBindingCompareAndSetResult {
  /**
   * The returned token is the version to pass as expected in the next compare-and-set.
   */
  public class Applied(
    public val versionToken: LiveKitCapacityExternalStoreVersionToken,
  ) : LiveKitCapacityExternalBindingCompareAndSetResult

  /**
   * Conflict carries no version, so the caller must read again before retrying.
   */
  public data object Conflict : LiveKitCapacityExternalBindingCompareAndSetResult
}
