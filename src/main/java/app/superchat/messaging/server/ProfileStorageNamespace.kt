/*
 * Names a storage namespace by its binding plus generation.
 */
package app.superchat.messaging.server

class ProfileStorageNamespace(
    val binding: ProfileResourceBinding,
    val generation: Long,
) {
    /**
     * Equal only when both binding and generation match, so a later generation of the same binding
     * is a distinct namespace.
     */
    override fun equals(other: Any?): Boolean =
        other is ProfileStorageNamespace && binding == other.binding && generation == other.generation

    override fun hashCode(): Int = binding.hashCode() * 31 + generation.hashCode()
}
