/*
 * Builds the exact bytes that a device bundle signature covers, from a fixed leading label, the
 * tenant and each bundle field in a set order, each length-prefixed.
 */
package app.superchat.messaging

const val DeviceBundleSignatureAlgorithm = "ecdsa-p256-sha256"
private const val MaxDeviceClockSkewSeconds = 300L

// Each field is written as a 4-byte big-endian length followed by its UTF-8 bytes.
fun canonicalDeviceBundleSignaturePayload(
    tenantId: String,
    bundle: DevicePublicBundleDto,
): ByteArray {
    // The tenant must be non-empty, at most 256 UTF-8 bytes, and free of control characters.
    require(
        tenantId.isNotEmpty() &&
            tenantId.encodeToByteArray().size <= 256 &&
            tenantId.none(Char::isISOControl),
    ) { "device_tenant_invalid" }
    // Field order is part of the signed format, so reordering it changes every signature;
    // timestamps are signed as decimal text.
    val fields = listOf(
        "suPERCHat.device.bundle.signature.v1",
        tenantId,
        bundle.userId,
        bundle.deviceId,
        bundle.keyPackageId,
        bundle.protocol,
        bundle.signatureAlgorithm,
        bundle.credentialBase64Url,
        bundle.keyPackageBase64Url,
        bundle.deviceSigningPublicKeyBase64Url,
        bundle.createdAtEpochSeconds.toString(),
        bundle.expiresAtEpochSeconds.toString(),
    ).map(String::encodeToByteArray)
    // Each field is capped at 262144 bytes, so its length always fits the 4-byte prefix.
    fields.forEach { field ->
        require(field.size <= 262_144) { "device_bundle_signing_field_too_large" }
    }
    // The buffer is sized exactly, so a 5-byte field takes 9 bytes.
    val output = ByteArray(fields.sumOf { 4 + it.size })
    var offset = 0
    fields.forEach { field ->
        offset = output.writeDeviceBundleU32(offset, field.size)
        field.copyInto(output, offset)
        offset += field.size
    }
    check(offset == output.size)
    return output
}

/**
 * Writes the value big-endian, so 300 becomes 00 00 01 2C, and returns the offset just past it.
 */
private fun ByteArray.writeDeviceBundleU32(offset: Int, value: Int): Int {
    require(value >= 0) { "device_bundle_signing_length_invalid" }
    this[offset] = (value ushr 24).toByte()
    this[offset + 1] = (value ushr 16).toByte()
    this[offset + 2] = (value ushr 8).toByte()
    this[offset + 3] = value.toByte()
    return offset + 4
}
