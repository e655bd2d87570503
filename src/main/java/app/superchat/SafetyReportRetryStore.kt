/*
 * Implementations index records by scope key and mutation key; the coordinator reads, writes,
 * removes and purges through this interface.
 */
package app.superchat

/**
 * Keeps safety report retry records by owner scope and mutation key.
 */
internal interface SafetyReportRetryStore {
    fun read(scopeKey: String, mutationKey: String): SafetyReportRetryRecord?

    fun write(record: SafetyReportRetryRecord)

    fun remove(record: SafetyReportRetryRecord): Boolean

    fun retainOnly(scopeKey: String)

    fun purge(scopeKey: String)
}
