/*
 * Converts an MlsVaultSnapshot to a bounded binary layout and back, validating in both directions.
 * encode checks size limits and records, then writes magic, version 2, revision, the two sized
 * state blobs, the applied operation ids and the pending outbound records in that fixed order.
 * decode reads the same order and fills version 1 vaults with an empty coordinator state and null
 * activation ids. Any broken limit or malformed field throws, so no partly decoded snapshot is
 * returned.
 */
package app.superchat.crypto.vault

/** Length-delimited codec. Decoding still accepts version 1, which carries no
 * coordinator state and no activation ids. */
object MlsVaultCodec {
    /**
     * Field order must match decode exactly, since the layout has no field tags; validating first
     * means an invalid snapshot throws before producing any bytes.
     */
    fun encode(snapshot: MlsVaultSnapshot): ByteArray {
        require(snapshot.revision >= 0L) { "mls_vault_revision_invalid" }
        require(snapshot.cryptoState.size <= MAX_STATE_BYTES) { "mls_vault_state_too_large" }
        require(snapshot.coordinatorState.size <= MAX_COORDINATOR_STATE_BYTES) {
            "mls_vault_coordinator_state_too_large"
        }
        require(snapshot.pendingOutbound.size <= MAX_OUTBOUND) { "mls_vault_outbox_too_large" }
        snapshot.pendingOutbound.forEach { it.requireValid() }

        // The writer is sized by MAX_VAULT_BYTES, the same cap decode checks first.
        val writer = ByteWriter(MAX_VAULT_BYTES)
        writer.bytes(MAGIC)
        writer.u16(VERSION)
        writer.u64(snapshot.revision)
        writer.sizedBytes(snapshot.cryptoState, MAX_STATE_BYTES)
        writer.sizedBytes(snapshot.coordinatorState, MAX_COORDINATOR_STATE_BYTES)
        require(snapshot.appliedOperationIds.size <= MAX_APPLIED_OPERATIONS) {
            "mls_vault_operation_log_too_large"
        }
        // Duplicates are found by comparing the list with its distinct() copy: ids a, b, a give 2
        // distinct against 3 entries and are rejected.
        require(snapshot.appliedOperationIds.distinct().size == snapshot.appliedOperationIds.size) {
            "mls_vault_operation_id_duplicate"
        }
        writer.u32(snapshot.appliedOperationIds.size)
        snapshot.appliedOperationIds.forEach { id ->
            id.requireResourceId("mls_operation_id_invalid")
            writer.string(id)
        }
        writer.u32(snapshot.pendingOutbound.size)
        snapshot.pendingOutbound.forEach { record ->
            writer.string(record.outboundId)
            writer.string(record.operationId)
            writer.string(record.roomId)
            writer.optionalString(record.activationId)
            // The kind is stored by enum ordinal, so reordering or inserting MlsOutboundKind
            // entries would change how existing vaults decode.
            writer.u16(record.kind.ordinal)
            writer.u32(record.recipientDeviceIds.size)
            record.recipientDeviceIds.forEach(writer::string)
            writer.sizedBytes(record.payload, MAX_PAYLOAD_BYTES)
        }
        return writer.toByteArray()
    }

    fun decode(bytes: ByteArray): MlsVaultSnapshot {
        // Checking the total size before parsing bounds the work done on oversized input.
        require(bytes.size <= MAX_VAULT_BYTES) { "mls_vault_too_large" }
        val reader = ByteReader(bytes)
        require(reader.bytes(MAGIC.size).contentEquals(MAGIC)) { "mls_vault_magic_invalid" }
        val version = reader.u16()
        // Only versions 1 and 2 pass; 0 or anything above VERSION is refused.
        require(version in 1..VERSION) { "mls_vault_version_unsupported" }
        val revision = reader.u64()
        require(revision >= 0L) { "mls_vault_revision_invalid" }
        val cryptoState = reader.sizedBytes(MAX_STATE_BYTES)
        val coordinatorState =
            if (version >= 2) reader.sizedBytes(MAX_COORDINATOR_STATE_BYTES) else ByteArray(0)
        val appliedOperationCount = reader.u32()
        require(appliedOperationCount <= MAX_APPLIED_OPERATIONS) {
            "mls_vault_operation_log_too_large"
        }
        val appliedOperationIds = List(appliedOperationCount) {
            reader.string().also { id -> id.requireResourceId("mls_operation_id_invalid") }
        }
        require(appliedOperationIds.distinct().size == appliedOperationIds.size) {
            "mls_vault_operation_id_duplicate"
        }
        val recordCount = reader.u32()
        require(recordCount <= MAX_OUTBOUND) { "mls_vault_outbox_too_large" }
        val records = List(recordCount) {
            val outboundId = reader.string()
            val operationId = reader.string()
            val roomId = reader.string()
            val activationId = if (version >= 2) reader.optionalString() else null
            val kindCode = reader.u16()
            // getOrNull turns an out-of-range code into an IllegalArgumentException, like the
            // require checks, rather than an index error.
            val kind = MlsOutboundKind.entries.getOrNull(kindCode)
                ?: throw IllegalArgumentException("mls_vault_outbound_kind_invalid")
            val recipientCount = reader.u32()
            require(recipientCount <= MAX_RECIPIENTS) { "mls_vault_recipient_count_invalid" }
            val recipients = List(recipientCount) { reader.string() }
            val payload = reader.sizedBytes(MAX_PAYLOAD_BYTES)
            MlsOutboundRecord(
                outboundId,
                operationId,
                roomId,
                activationId,
                kind,
                recipients,
                payload,
            ).also { it.requireValid() }
        }
        // Leftover bytes after the last record mean a layout mismatch, so the whole vault is
        // rejected.
        require(reader.exhausted()) { "mls_vault_trailing_data" }
        // Each outbound id may occur only once among the decoded records.
        require(records.map { it.outboundId }.distinct().size == records.size) {
            "mls_vault_outbound_id_duplicate"
        }
        return MlsVaultSnapshot(
            revision,
            cryptoState,
            coordinatorState,
            records,
            appliedOperationIds,
        )
    }

    private val MAGIC = byteArrayOf(
        'S'.code.toByte(), 'U'.code.toByte(), 'P'.code.toByte(), 'M'.code.toByte(),
        'L'.code.toByte(), 'S'.code.toByte(), 'V'.code.toByte(), '1'.code.toByte(),
    )
    /** Decoder accepts v1; all writes produce v2. */
    private const val VERSION = 2
    private const val MAX_STATE_BYTES = 64 * 1024 * 1024
    private const val MAX_COORDINATOR_STATE_BYTES = 1024 * 1024
    /**
     * 72 MiB leaves 7 MiB above the 64 MiB state and 1 MiB coordinator caps for the header, ids
     * and outbound records.
     */
    private const val MAX_VAULT_BYTES = 72 * 1024 * 1024
    /**
     * 1400_000 is 1,400,000 bytes per outbound payload.
     */
    private const val MAX_PAYLOAD_BYTES = 1400_000
    private const val MAX_OUTBOUND = 5_000
    private const val MAX_RECIPIENTS = 1_000
    /**
     * Checked in both encode and decode, so a log of more than 2,048 ids can be neither written
     * nor read.
     */
    private const val MAX_APPLIED_OPERATIONS = 2_048
}
