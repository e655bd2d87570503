package app.superchat

class AndroidProfileCacheStartupFenceGate {
  private var accepted: AndroidProfileCacheStartupFence? = null

  @Synchronized
  fun capture(candidate: AndroidProfileCacheStartupFence): AndroidProfileCacheStartupFenceAdmission {
    val current = accepted
    // A fence equal to the accepted one is a replay, checked first because equal generations also
    // fail the newer-than test.
    if (candidate == current) return AndroidProfileCacheStartupFenceAdmission.Replay
    // A candidate must be newer than the accepted fence: a higher session, or the same session with a higher profile.
    if (current != null &&
      (
        candidate.sessionGeneration < current.sessionGeneration ||
          (candidate.sessionGeneration == current.sessionGeneration &&
            candidate.profileGeneration <= current.profileGeneration)
        )
    ) {
      return AndroidProfileCacheStartupFenceAdmission.Stale
    }
    // The first fence is always accepted; a rejected candidate never replaces it.
    accepted = candidate
    return AndroidProfileCacheStartupFenceAdmission.Accepted
  }
}
