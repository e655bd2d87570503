/*
 * Runs the retry bookkeeping for safety reports over a pluggable store. begin derives a scope key
 * and a payload signature, then returns a matching stored record or writes a fresh one;
 * acknowledge removes the record that begin returned, and purge clears a whole scope.
 */
package app.superchat

import app.superchat.messaging.domain.CreateSafetyReportRequest
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Gives each safety report a clientReportId that survives retries: a report begun again under the
 * same scope and mutation key with the same payload reuses its stored id, so the server sees one
 * report. A changed payload starts a new id. An acknowledged report drops its record.
 */
internal class SafetyReportRetryCoordinator(
    private val store: SafetyReportRetryStore,
    private val newClientReportId: () -> String = { UUID.randomUUID().toString() },
) {
    fun begin(
        scope: SafetyReportRetryScope,
        mutationKey: String,
        request: CreateSafetyReportRequest,
    ): SafetyReportRetryRecord {
        val scopeKey = scope.scopeKey()
        val signature = payloadSignature(request)
        // A stored record is reused only if its signature matches; otherwise a new record with a
        // fresh id is written under the same scope and mutation key.
        store.read(scopeKey, mutationKey)
            ?.takeIf { it.payloadSignature == signature }
            ?.let { return it }
        return SafetyReportRetryRecord(scopeKey, mutationKey, signature, newClientReportId())
            .also(store::write)
    }

    // The result is whatever store.remove reports.
    fun acknowledge(record: SafetyReportRetryRecord, reportId: String): Boolean = store.remove(record)

    fun purge(scope: SafetyReportRetryScope) {
        store.purge(scope.scopeKey())
    }

    // Tenant and user are joined with a slash, giving the key that scopes reads, writes and
    // purges.
    private fun SafetyReportRetryScope.scopeKey(): String = "$tenantId/$userId"

    /**
     * SHA-256 of the request without its clientReportId, in lower-case hex.
     */
    private fun payloadSignature(request: CreateSafetyReportRequest): String =
        MessageDigest.getInstance("SHA-256")
            .digest(Json.encodeToString(CreateSafetyReportRequest.serializer(), request.copy(clientReportId = null)).toByteArray())
            .joinToString("") { "%02x".format(it) }
}
