/*
 * Binds the native superchat_mls_core library to this object and, because Kotlin runs an object's
 * init block once, on first access, performs the load-time checks exactly once. Each external
 * function returns an Int: either the checksum for one MlsClient method or constructor, or the
 * contract version. The check routines receive this object to reach them.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Native

// Integrity check: verifies the contract version and API checksums when the library is loaded.

public object IntegrityCheckingUniffiLib {
    init {
        // Registration has to come first, because the external declarations below can only be
        // called once they are bound to native symbols, and both checks are handed this object.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "superchat_mls_core"))
        
        // The contract version is checked before any per-function checksum.
        uniffiCheckContractApiVersion(this)
        
        uniffiCheckApiChecksums(this)
        
    }
    
    external fun uniffi_superchat_mls_core_checksum_method_mlsclient_snapshot(
    ): Int
    external fun uniffi_superchat_mls_core_checksum_method_mlsclient_has_unpersisted_changes(
    ): Int
    external fun uniffi_superchat_mls_core_checksum_method_mlsclient_confirm_persisted(
    ): Int
    external fun uniffi_superchat_mls_core_checksum_method_mlsclient_create_group(
    ): Int
    external fun uniffi_superchat_mls_core_checksum_method_mlsclient_generate_key_package(
    ): Int
    external fun uniffi_superchat_mls_core_checksum_method_mlsclient_prepare_add_member(
    ): Int
    external fun uniffi_superchat_mls_core_checksum_method_mlsclient_encrypt_application(
    ): Int
    external fun uniffi_superchat_mls_core_checksum_method_mlsclient_join_group(
    ): Int
    external fun uniffi_superchat_mls_core_checksum_method_mlsclient_join_group_from_sender(
    ): Int
    external fun uniffi_superchat_mls_core_checksum_method_mlsclient_merge_pending_commit(
    ): Int
    external fun uniffi_superchat_mls_core_checksum_method_mlsclient_process_handshake(
    ): Int
    external fun uniffi_superchat_mls_core_checksum_method_mlsclient_decrypt_application(
    ): Int
    external fun uniffi_superchat_mls_core_checksum_constructor_mlsclient_create(
    ): Int
    external fun uniffi_superchat_mls_core_checksum_constructor_mlsclient_restore(
    ): Int
    external fun ffi_superchat_mls_core_uniffi_contract_version(
    ): Int
    
}
