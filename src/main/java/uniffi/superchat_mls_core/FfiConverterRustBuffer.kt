/*
 * Gives types carried in a buffer their direct conversion by routing lift and lower through the
 * RustBuffer helpers, so an implementer writes only read, write and allocationSize.
 */
package uniffi.superchat_mls_core

/**
 * For types that cross the FFI inside a RustBuffer: records, errors and byte arrays.
 */
public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}
