/*
 * Validates resolver settings in init and throws IllegalArgumentException carrying a short code at
 * the first rule that fails. The defaults (disabled, no bindings, 1000 ms) pass every rule.
 */
package app.superchat.messaging.server

internal class LiveKitCapacityActiveLeaseResolverConfig(
  val enabled: Boolean = false,
  val bindings: List<LiveKitCapacityBinding> = emptyList(),
  val operationTimeoutMillis: Long = 1_000L,
) {
  init {
    // The bounds are inclusive, so 250 and 5000 are both accepted.
    require(operationTimeoutMillis in 250..5_000) {
      "livekit_capacity_resolver_timeout_invalid"
    }
    require(bindings.size <= MaximumResolverBindings) {
      "livekit_capacity_resolver_bindings_limit"
    }
    bindings.forEach { binding ->
      require(
        binding.product == SpaceProduct.Corp &&
          binding.tenantId.matches(ResolverTenantId) &&
          binding.spaceId.matches(ResolverResourceId) &&
          binding.deploymentId.matches(ResolverResourceId) &&
          binding.poolId.matches(ResolverPoolId) &&
          binding.topologyRevision > 0 &&
          binding.policyRevision > 0,
      ) { "livekit_capacity_resolver_binding_invalid" }
    }
    // Keeping tenant and space pairs unique is what lets the resolver pick a binding with
    // singleOrNull.
    require(bindings.distinctBy { it.tenantId to it.spaceId }.size == bindings.size) {
      "livekit_capacity_resolver_scope_ambiguous"
    }
    // An enabled resolver needs at least one binding, and a disabled one must have none.
    if (enabled) {
      require(bindings.isNotEmpty()) { "livekit_capacity_resolver_binding_required" }
    } else {
      require(bindings.isEmpty()) { "livekit_capacity_resolver_disabled_binding_forbidden" }
    }
  }

  private companion object {
    const val MaximumResolverBindings = 256
  }
}
