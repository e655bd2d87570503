/*
 * Turns a trusted-device session challenge or a login approval challenge into one byte array. Each
 * builder passes an ordered list of strings to the shared encoder, starting with its own constant
 * tag. The encoder length-prefixes every field, so the field order is part of the format and
 * reordering changes the bytes.
 */
package app.superchat.messaging.domain

/** Builds the canonical payload for a trusted-device session challenge. */
fun canonicalTrustedDeviceSessionPayload(
    tenantId: String,
    userId: String,
    request: TrustedDeviceSessionChallengeDto,
    sessionToken: String,
): ByteArray =
    canonicalLengthPrefixedPayload(
        listOf(
            "suPERCHat.trusted-device.session.v1",
            tenantId,
            userId,
            request.deviceId,
            request.requestId,
            request.challengeBase64Url,
            request.expiresAtEpochSeconds.toString(),
            sessionToken,
        ),
    )

/** Builds the canonical payload for a trusted-device login approval challenge. */
fun canonicalTrustedDeviceApprovalPayload(
    tenantId: String,
    userId: String,
    deviceId: String,
    approval: TrustedDeviceApprovalChallengeDto,
): ByteArray =
    canonicalLengthPrefixedPayload(
        listOf(
            "suPERCHat.trusted-device.approval.v1",
            tenantId,
            userId,
            deviceId,
            approval.approvalId,
            "login",
            approval.challengeBase64Url,
            approval.expiresAtEpochSeconds.toString(),
        ),
    )

/** Each field is written as a 4-byte big-endian length followed by its UTF-8 bytes. */
private fun canonicalLengthPrefixedPayload(values: List<String>): ByteArray {
    // Lengths are measured in UTF-8 bytes, not characters.
    val encoded = values.map { it.encodeToByteArray() }
    // Any empty field or field over 1024 bytes throws IllegalArgumentException.
    require(encoded.all { it.isNotEmpty() && it.size <= 1024 }) {
        "trusted_device_approval_field_invalid"
    }
    // Each field needs its bytes plus 4 prefix bytes, so fields of 3 and 5 bytes give 16.
    val output = ByteArray(encoded.sumOf { it.size + 4 })
    var offset = 0
    for (value in encoded) {
        // The length is written most significant byte first, so a 5-byte field gets 00 00 00 05.
        output[offset++] = (value.size ushr 24).toByte()
        output[offset++] = (value.size ushr 16).toByte()
        output[offset++] = (value.size ushr 8).toByte()
        output[offset++] = value.size.toByte()
        value.copyInto(output, destinationOffset = offset)
        offset += value.size
    }
    // Confirms the loop filled exactly the allocated array.
    check(offset == output.size)
    return output
}
