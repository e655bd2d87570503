/*
 * Lets an object that holds a native resource be released explicitly through destroy().
 */
package uniffi.superchat_mls_core

/**
 * An object holding a native resource, freed by destroy().
 */
interface Disposable {
    fun destroy()
}
