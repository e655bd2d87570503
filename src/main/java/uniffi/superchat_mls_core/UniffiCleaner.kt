package uniffi.superchat_mls_core

// Registers objects together with a task that cleans up after them.
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    /**
     * This empty companion lets create() be attached as an extension function.
     */
    companion object
}
