/*
 * Validates manual work-availability commands and turns stored availability records into what a
 * viewer may see. accepts checks the duration window and the format of the visibility's workspace
 * id. project rejects bad ids, a negative database clock or a workspace outside the rollout. It
 * then takes the one record live at that clock for the subject and workspace, revalidates it and
 * checks the viewer's access. Any failure yields Unknown.
 */
package app.superchat.messaging.domain

object WorkAvailabilityPolicy {
    /**
     * Both bounds are inclusive in every range check here, so exactly 300 or 86400 seconds passes.
     */
    const val MinimumDurationSeconds = 5 * 60L
    const val MaximumDurationSeconds = 24 * 60 * 60L

    fun accepts(command: SetManualWorkAvailabilityCommand): Boolean =
        command.durationSeconds in MinimumDurationSeconds..MaximumDurationSeconds &&
            when (val visibility = command.visibility) {
                WorkAvailabilityVisibility.Self -> true
                is WorkAvailabilityVisibility.ExactWorkspace -> visibility.workspaceId.isExactId()
            }

    /** Projects the single active database-issued record the viewer may see, otherwise Unknown. */
    fun project(
        subjectPrincipalId: String,
        workspaceId: String,
        records: List<DatabaseIssuedWorkAvailability>,
        viewer: WorkAvailabilityViewer,
        rollout: WorkAvailabilityRollout,
        databaseNowEpochSeconds: Long,
    ): WorkAvailabilityProjection {
        // Any invalid input or disabled rollout collapses to the same Unknown value.
        if (!subjectPrincipalId.isExactId() || !workspaceId.isExactId() || databaseNowEpochSeconds < 0 ||
            !viewer.principalId.isExactId() || (viewer.exactWorkspaceId?.isExactId() == false) ||
            !rollout.capabilityEnabled || workspaceId !in rollout.exactWorkspaceCohortIds ||
            rollout.exactWorkspaceCohortIds.any { !it.isExactId() }
        ) {
            return WorkAvailabilityProjection.Unknown
        }

        // A record is live when it was issued at or before now and expires strictly after now. For
        // example, issued 100 and expiring 400 is excluded when now is 400. If zero or several
        // records are live, singleOrNull gives null and the result is Unknown.
        val selected = records.filter {
            it.principalId == subjectPrincipalId &&
                it.workspaceId == workspaceId &&
                it.issuedAtEpochSeconds <= databaseNowEpochSeconds &&
                it.expiresAtEpochSeconds > databaseNowEpochSeconds
        }.singleOrNull() ?: return WorkAvailabilityProjection.Unknown

        // Matching on ids and time says nothing of the record's source, revision, duration or
        // visibility, so the whole record is checked again.
        if (!isValidDatabaseIssuedRecord(selected) || !isAuthorized(selected, subjectPrincipalId, viewer)) {
            return WorkAvailabilityProjection.Unknown
        }

        return WorkAvailabilityProjection.Visible(
            status = selected.status,
            source = selected.source,
            expiresAtEpochSeconds = selected.expiresAtEpochSeconds,
        )
    }

    private fun isValidDatabaseIssuedRecord(record: DatabaseIssuedWorkAvailability): Boolean {
        if (!record.principalId.isExactId() ||
            !record.workspaceId.isExactId() ||
            record.revision < 1 ||
            record.source != WorkAvailabilitySource.Manual ||
            record.issuedAtEpochSeconds < 0 ||
            record.expiresAtEpochSeconds <= record.issuedAtEpochSeconds
        ) {
            return false
        }
        // The duration comes from the stored timestamps. For example, issued 1000 and expiring
        // 1300 gives 300, the smallest accepted value.
        val duration = record.expiresAtEpochSeconds - record.issuedAtEpochSeconds
        return duration in MinimumDurationSeconds..MaximumDurationSeconds &&
            when (val visibility = record.visibility) {
                WorkAvailabilityVisibility.Self -> true
                is WorkAvailabilityVisibility.ExactWorkspace ->
                    visibility.workspaceId.isExactId() && visibility.workspaceId == record.workspaceId
            }
    }
    private fun isAuthorized(
        record: DatabaseIssuedWorkAvailability,
        subjectPrincipalId: String,
        viewer: WorkAvailabilityViewer,
    ) = when (val visibility = record.visibility) {
        // Self visibility lets only the subject see their own record.
        WorkAvailabilityVisibility.Self -> viewer.principalId == subjectPrincipalId
        is WorkAvailabilityVisibility.ExactWorkspace ->
            viewer.exactWorkspaceId == visibility.workspaceId && visibility.workspaceId == record.workspaceId
    }

    /**
     * Ids must be 1 to 128 characters of ASCII letters, digits, '.', '_', ':' or '-', so an empty
     * string fails.
     */
    private fun String.isExactId() = length in 1..128 && all {
        it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '.' || it == '_' || it == ':' || it == '-'
    }
}
