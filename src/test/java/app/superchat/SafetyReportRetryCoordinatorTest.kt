/*
 * Checks that SafetyReportRetryCoordinator keeps one client report id for a pending report and
 * hands out a fresh id when the scope or the request changes. An in-memory SafetyReportRetryStore
 * keyed by scope key plus mutation key lets the test see exactly which records remain after
 * acknowledge and purge.
 */
package app.superchat

import app.superchat.messaging.domain.CreateSafetyReportRequest
import app.superchat.messaging.domain.SafetyReportCategory
import app.superchat.messaging.domain.SafetyReportTargetKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SafetyReportRetryCoordinatorTest {
    private val records = mutableListOf<SafetyReportRetryRecord>()
    private val store = object : SafetyReportRetryStore {
        override fun read(scopeKey: String, mutationKey: String) =
            records.singleOrNull { it.scopeKey == scopeKey && it.mutationKey == mutationKey }
        override fun write(record: SafetyReportRetryRecord) {
            // Any record with the same scope and mutation key is replaced, so the list holds at
            // most one per pair, which singleOrNull in read depends on.
            records.removeAll { it.scopeKey == record.scopeKey && it.mutationKey == record.mutationKey }
            records += record
        }
        override fun remove(record: SafetyReportRetryRecord) = records.remove(record)
        override fun retainOnly(scopeKey: String) { records.retainAll { it.scopeKey == scopeKey } }
        override fun purge(scopeKey: String) { records.removeAll { it.scopeKey == scopeKey } }
    }

    @Test
    fun aRetriedReportKeepsItsClientReportIdUntilAcknowledged() {
        var next = 0
        // The generator counts up from zero, so ids come out as report-0, report-1 and so on, in
        // the order new records are made.
        val retries = SafetyReportRetryCoordinator(store) { "report-${next++}" }
        val scope = SafetyReportRetryScope("t1", "u1")
        val spam = CreateSafetyReportRequest(SafetyReportCategory.values().first(), SafetyReportTargetKind.User, "u9")

        val first = retries.begin(scope, "user:r1:u9", spam)
        // Retrying with the id already attached returns the same record and draws no new id.
        assertEquals(first, retries.begin(scope, "user:r1:u9", spam.copy(clientReportId = first.clientReportId)))
        // Another user in the same tenant gets its own record, which takes report-1.
        assertNotEquals(first.clientReportId, retries.begin(SafetyReportRetryScope("t1", "u2"), "user:r1:u9", spam).clientReportId)
        // Adding a room id changes the request, so it gets a new id, report-2.
        val changed = retries.begin(scope, "user:r1:u9", spam.copy(roomId = "r1"))
        assertNotEquals(first.clientReportId, changed.clientReportId)

        assertTrue(retries.acknowledge(changed, "server-report-1"))
        // After acknowledgement the record is gone, so the same request draws the next id,
        // report-3.
        assertEquals("report-3", retries.begin(scope, "user:r1:u9", spam.copy(roomId = "r1")).clientReportId)
        retries.purge(scope)
        // Purge removes only scope t1/u1, and the surviving key shows the tenant/user format of
        // scope keys.
        assertEquals(listOf("t1/u2"), records.map { it.scopeKey })
    }
}
