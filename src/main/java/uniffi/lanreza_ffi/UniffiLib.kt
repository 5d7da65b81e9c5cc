/*
 * Declares the native entry points of lanreza_ffi as JNA direct-mapped functions and binds them
 * all when the object is first initialized. The first 48 functions form twelve groups of poll,
 * cancel, free and complete, one group per result type, from u8 through rust_buffer and void. The
 * rustbuffer functions allocate, build, grow and release native buffers. A client API and a tor
 * API follow, each with clone, free and constructors that return a Long handle, plus methods that
 * take that handle as ptr. Non-numeric arguments cross as RustBuffer.ByValue, and failures come
 * back through a UniffiRustCallStatus out-argument.
 */
package uniffi.lanreza_ffi

import com.sun.jna.Native

/**
 * Binds the native functions of the lanreza_ffi library. As a Kotlin object it is initialized on
 * first access, so the library loads the first time any member here is touched.
 */
internal object UniffiLib {

    // The Cleaner for the whole library
    internal val CLEANER: UniffiCleaner by lazy {
        // This runs on the first read of CLEANER, not during object initialization. Reading it
        // first initializes the object, so the library is registered before create() runs.
        // Kotlin's default lazy is synchronized, so concurrent first reads share one instance.
        UniffiCleaner.create()
    }

    
    
    // Load the library
    init {
        // JNA direct mapping binds each external fun below to the native symbol of the same name,
        // so renaming a Kotlin function breaks its binding. If loading throws here, object
        // initialization fails, and later accesses to UniffiLib fail with NoClassDefFoundError
        // instead of the original error.
        Native.register(UniffiLib::class.java, findLibraryName(componentName = "lanreza_ffi"))
        
    }
    
    
    
    
    
    
    // FFI functions
    
    
    external fun ffi_lanreza_ffi_rust_future_poll_u8(
        handle: Long,
        callback: UniffiRustFutureContinuationCallback,
        `callbackData`: Long
    )
    /**
     * Like poll, cancel and free take only the future handle and no UniffiRustCallStatus, so
     * nothing they do can be reported back through one.
     */
    external fun ffi_lanreza_ffi_rust_future_cancel_u8(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_free_u8(
        handle: Long
    )
    /**
     * The result comes back directly, while failure shows up only in uniffi_out_err. That is a
     * plain Structure, not ByValue, so JNA passes it by reference and reads the native writes back
     * after the call. Check isSuccess, isError or isPanic before using the returned Byte, which
     * cannot signal failure itself.
     */
    external fun ffi_lanreza_ffi_rust_future_complete_u8(
        handle: Long, uniffi_out_err: UniffiRustCallStatus
    ): Byte
    external fun ffi_lanreza_ffi_rust_future_poll_i8(
        handle: Long,
        callback: UniffiRustFutureContinuationCallback,
        `callbackData`: Long
    )
    external fun ffi_lanreza_ffi_rust_future_cancel_i8(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_free_i8(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_complete_i8(
        handle: Long, uniffi_out_err: UniffiRustCallStatus
    ): Byte
    external fun ffi_lanreza_ffi_rust_future_poll_u16(
        handle: Long,
        callback: UniffiRustFutureContinuationCallback,
        `callbackData`: Long
    )
    external fun ffi_lanreza_ffi_rust_future_cancel_u16(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_free_u16(
        handle: Long
    )
    /**
     * These signatures use only signed JVM types, so u8, u16, u32 and u64 come back as Byte,
     * Short, Int and Long with the same bits. For example, a u16 of 65535 reads as -1 until it is
     * converted with toUShort().
     */
    external fun ffi_lanreza_ffi_rust_future_complete_u16(
        handle: Long, uniffi_out_err: UniffiRustCallStatus
    ): Short
    external fun ffi_lanreza_ffi_rust_future_poll_i16(
        handle: Long,
        callback: UniffiRustFutureContinuationCallback,
        `callbackData`: Long
    )
    external fun ffi_lanreza_ffi_rust_future_cancel_i16(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_free_i16(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_complete_i16(
        handle: Long, uniffi_out_err: UniffiRustCallStatus
    ): Short
    external fun ffi_lanreza_ffi_rust_future_poll_u32(
        handle: Long,
        callback: UniffiRustFutureContinuationCallback,
        `callbackData`: Long
    )
    external fun ffi_lanreza_ffi_rust_future_cancel_u32(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_free_u32(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_complete_u32(
        handle: Long, uniffi_out_err: UniffiRustCallStatus
    ): Int
    external fun ffi_lanreza_ffi_rust_future_poll_i32(
        handle: Long,
        callback: UniffiRustFutureContinuationCallback,
        `callbackData`: Long
    )
    external fun ffi_lanreza_ffi_rust_future_cancel_i32(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_free_i32(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_complete_i32(
        handle: Long, uniffi_out_err: UniffiRustCallStatus
    ): Int
    external fun ffi_lanreza_ffi_rust_future_poll_u64(
        handle: Long,
        callback: UniffiRustFutureContinuationCallback,
        `callbackData`: Long
    )
    external fun ffi_lanreza_ffi_rust_future_cancel_u64(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_free_u64(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_complete_u64(
        handle: Long, uniffi_out_err: UniffiRustCallStatus
    ): Long
    external fun ffi_lanreza_ffi_rust_future_poll_i64(
        handle: Long,
        callback: UniffiRustFutureContinuationCallback,
        `callbackData`: Long
    )
    external fun ffi_lanreza_ffi_rust_future_cancel_i64(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_free_i64(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_complete_i64(
        handle: Long, uniffi_out_err: UniffiRustCallStatus
    ): Long
    external fun ffi_lanreza_ffi_rust_future_poll_f32(
        handle: Long,
        callback: UniffiRustFutureContinuationCallback,
        `callbackData`: Long
    )
    external fun ffi_lanreza_ffi_rust_future_cancel_f32(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_free_f32(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_complete_f32(
        handle: Long, uniffi_out_err: UniffiRustCallStatus
    ): Float
    external fun ffi_lanreza_ffi_rust_future_poll_f64(
        handle: Long,
        callback: UniffiRustFutureContinuationCallback,
        `callbackData`: Long
    )
    external fun ffi_lanreza_ffi_rust_future_cancel_f64(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_free_f64(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_complete_f64(
        handle: Long, uniffi_out_err: UniffiRustCallStatus
    ): Double
    external fun ffi_lanreza_ffi_rust_future_poll_rust_buffer(
        handle: Long,
        callback: UniffiRustFutureContinuationCallback,
        `callbackData`: Long
    )
    external fun ffi_lanreza_ffi_rust_future_cancel_rust_buffer(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_free_rust_buffer(
        handle: Long
    )
    /**
     * The buffer comes back as a struct by value, not a pointer; release it with
     * ffi_lanreza_ffi_rustbuffer_free once read.
     */
    external fun ffi_lanreza_ffi_rust_future_complete_rust_buffer(
        handle: Long, uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun ffi_lanreza_ffi_rust_future_poll_void(
        handle: Long,
        callback: UniffiRustFutureContinuationCallback,
        `callbackData`: Long
    )
    external fun ffi_lanreza_ffi_rust_future_cancel_void(
        handle: Long
    )
    external fun ffi_lanreza_ffi_rust_future_free_void(
        handle: Long
    )
    /**
     * The void variant still takes a call status, and because it returns Unit, that status is the
     * only place where success or failure can be seen.
     */
    external fun ffi_lanreza_ffi_rust_future_complete_void(
        handle: Long, uniffi_out_err: UniffiRustCallStatus
    ): Unit
    external fun ffi_lanreza_ffi_rustbuffer_alloc(
        `size`: Long,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun ffi_lanreza_ffi_rustbuffer_from_bytes(
        `bytes`: ForeignBytes.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * Releasing a buffer can fail too, and that failure is reported through uniffi_out_err like
     * any other call.
     */
    external fun ffi_lanreza_ffi_rustbuffer_free(
        `buf`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): Unit
    /**
     * The buffer goes in by value, so JNA hands native code a copy and the caller's struct is
     * never changed. Any new pointer or capacity exists only in the returned struct, which is the
     * one to keep using.
     */
    external fun ffi_lanreza_ffi_rustbuffer_reserve(
        `buf`: RustBuffer.ByValue,
        `additional`: Long,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * Clone and free take only a handle. Clone returns a Long, like the constructors do.
     */
    external fun uniffi_lanreza_ffi_fn_clone_client(
        `handle`: Long,  uniffi_out_err: UniffiRustCallStatus
    ): Long
    external fun uniffi_lanreza_ffi_fn_free_client(
        `handle`: Long,  uniffi_out_err: UniffiRustCallStatus
    ): Unit
    /**
     * Both constructors return the Long handle that the method functions later take as ptr. The
     * account, passphrase and blobHex values must already be placed in RustBuffers before the
     * call.
     */
    external fun uniffi_lanreza_ffi_fn_constructor_client_new(
        `account`: RustBuffer.ByValue,
        `passphrase`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): Long
    external fun uniffi_lanreza_ffi_fn_constructor_client_restore(
        `blobHex`: RustBuffer.ByValue,
        `passphrase`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): Long
    /**
     * Every client method takes the handle as its first argument, ptr. All of them return a
     * RustBuffer.ByValue except rename and start_conversation, which return Unit and report only
     * through the call status.
     */
    external fun uniffi_lanreza_ffi_fn_method_client_account(
        `ptr`: Long,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_add_member(
        `ptr`: Long,
        `label`: RustBuffer.ByValue,
        `peerId`: RustBuffer.ByValue,
        `peerAccountKeyHex`: RustBuffer.ByValue,
        `keyPackageHex`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_blind_token(
        `ptr`: Long,
        `issuanceKeyDerHex`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_conversations(
        `ptr`: Long,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_export_state(
        `ptr`: Long,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_finalize_token(
        `ptr`: Long,
        `issuanceKeyDerHex`: RustBuffer.ByValue,
        `blindSigHex`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_join(
        `ptr`: Long,
        `paddedHex`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_key_package(
        `ptr`: Long,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_my_tag(
        `ptr`: Long,
        `label`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_public_key(
        `ptr`: Long,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_receive(
        `ptr`: Long,
        `label`: RustBuffer.ByValue,
        `paddedHex`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_rename(
        `ptr`: Long,
        `from`: RustBuffer.ByValue,
        `to`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): Unit
    external fun uniffi_lanreza_ffi_fn_method_client_safety_number(
        `ptr`: Long,
        `peerKeyHex`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_send(
        `ptr`: Long,
        `label`: RustBuffer.ByValue,
        `text`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * The file body travels in the data buffer, so its whole content must be held as one
     * RustBuffer before the call.
     */
    external fun uniffi_lanreza_ffi_fn_method_client_send_file(
        `ptr`: Long,
        `label`: RustBuffer.ByValue,
        `name`: RustBuffer.ByValue,
        `mime`: RustBuffer.ByValue,
        `data`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_send_signal(
        `ptr`: Long,
        `label`: RustBuffer.ByValue,
        `callHex`: RustBuffer.ByValue,
        `kind`: RustBuffer.ByValue,
        `body`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_sign_challenge(
        `ptr`: Long,
        `challengeHex`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    external fun uniffi_lanreza_ffi_fn_method_client_start_conversation(
        `ptr`: Long,
        `label`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): Unit
    /**
     * The tor API follows the client's pattern: clone and free on a Long handle, a constructor
     * taking stateDir and cacheDir, and methods taking the handle as ptr.
     */
    external fun uniffi_lanreza_ffi_fn_clone_tor(
        `handle`: Long,  uniffi_out_err: UniffiRustCallStatus
    ): Long
    external fun uniffi_lanreza_ffi_fn_free_tor(
        `handle`: Long,  uniffi_out_err: UniffiRustCallStatus
    ): Unit
    external fun uniffi_lanreza_ffi_fn_constructor_tor_new(
        `stateDir`: RustBuffer.ByValue,
        `cacheDir`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): Long
    /**
     * The result comes back directly as a RustBuffer rather than as a future handle, so the
     * calling thread is held until the native call returns.
     */
    external fun uniffi_lanreza_ffi_fn_method_tor_request(
        `ptr`: Long,
        `method`: RustBuffer.ByValue,
        `url`: RustBuffer.ByValue,
        `body`: RustBuffer.ByValue,
        `headers`: RustBuffer.ByValue,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * start returns Unit, so whether it succeeded shows up only in uniffi_out_err. state returns
     * its answer as a RustBuffer.
     */
    external fun uniffi_lanreza_ffi_fn_method_tor_start(
        `ptr`: Long,  uniffi_out_err: UniffiRustCallStatus
    ): Unit
    external fun uniffi_lanreza_ffi_fn_method_tor_state(
        `ptr`: Long,  uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    
    
}
