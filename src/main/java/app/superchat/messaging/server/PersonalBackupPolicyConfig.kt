package app.superchat.messaging.server

/** Server policy for personal backups: feature switch, tenant cohort and item limit. */
data class PersonalBackupPolicyConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
    val maximumItems: Int = 10_000,
) {
    init {
        // An empty cohort passes; each listed tenant id must match the catalog id format.
        require(tenantIds.all { PersonalBackupCatalogId.matches(it) }) { "personal_backup_tenant_cohort_invalid" }
        // Zero and negative limits are rejected.
        require(maximumItems in 1..100_000) { "personal_backup_item_limit_invalid" }
    }
}
