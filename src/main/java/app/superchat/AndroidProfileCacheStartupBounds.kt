/*
 * Constants capping authoritative counts: 128 namespaces and 16 barriers.
 */
package app.superchat

internal object AndroidProfileCacheStartupBounds {
    const val MaximumAuthoritativeNamespaces = 128
    const val MaximumAuthoritativeBarriers = 16
}
