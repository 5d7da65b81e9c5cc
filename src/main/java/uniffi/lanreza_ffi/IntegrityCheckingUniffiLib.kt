/*
 * Binds the checksum and contract-version symbols of the native lanreza_ffi library to Kotlin
 * functions through JNA, then runs two checks against them. The work happens once, in the object's
 * initializer, so the first access to any member registers the library and runs both checks. Any
 * exception thrown there aborts initialization of the object. Each checksum function takes no
 * arguments and returns a Short; the contract-version function returns an Int.
 */
package uniffi.lanreza_ffi

import com.sun.jna.Native

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.

internal object IntegrityCheckingUniffiLib {
    init {
        // This must run before any external function here is called. JNA binds each external
        // declaration in this class to the native symbol of the same name in the library found for
        // component lanreza_ffi.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "lanreza_ffi"))
        
        // Both checks run only after registration because each receives this object and may invoke
        // its external functions, which are unbound until register completes.
        uniffiCheckContractApiVersion(this)
        uniffiCheckApiChecksums(this)
        
    }
    external fun ffi_lanreza_ffi_uniffi_contract_version(
    ): Int
    external fun uniffi_lanreza_ffi_checksum_method_client_account(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_add_member(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_blind_token(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_conversations(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_export_state(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_finalize_token(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_join(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_key_package(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_my_tag(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_public_key(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_receive(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_rename(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_safety_number(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_send(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_send_file(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_send_signal(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_sign_challenge(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_client_start_conversation(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_tor_request(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_tor_start(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_method_tor_state(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_constructor_client_new(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_constructor_client_restore(
    ): Short
    external fun uniffi_lanreza_ffi_checksum_constructor_tor_new(
    ): Short
    
}
