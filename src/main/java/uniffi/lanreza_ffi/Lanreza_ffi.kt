/*
 * Supports calls into the lanreza_ffi native library. Each outgoing call gets a fresh
 * UniffiRustCallStatus for the native side to fill, and uniffiRustCallWithError turns any
 * non-success code into a typed exception or an InternalException. Kotlin implementations that are
 * handed a status run through uniffiTraitInterfaceCall or its WithError variant, which catch
 * exceptions and write an error code and a message buffer back into that status. Setup resolves
 * the library name, requires the contract version and every listed API checksum to match, and
 * picks a cleaner that runs cleanup tasks for registered objects.
 */
package uniffi.lanreza_ffi

/**
 * These are the codes stored in UniffiRustCallStatus.code; the trait-interface helpers below write
 * the error and unexpected-error codes when a Kotlin call fails.
 */
const val UNIFFI_CALL_SUCCESS: Byte = (0.toByte())

const val UNIFFI_CALL_ERROR: Byte = (1.toByte())

const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = (2.toByte())

// Handle values start at 1 and advance by 2.
private const val UNIFFI_HANDLEMAP_INITIAL = 1L
private const val UNIFFI_HANDLEMAP_DELTA = 2L

/**
 * Checks for success first and returns. A declared error is lifted into a typed exception from
 * error_buf by the handler. A panic becomes an InternalException that carries the buffer's text
 * when the buffer is non-empty, and any other code yields an InternalException that names the
 * code.
 */
@Suppress("RedundantVisibilityModifier") private fun <E: Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic may carry its message in the error buffer
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/**
 * The callback receives the fresh status and passes it to the native function. Its result is
 * computed before the status is checked, so on failure the result is discarded and the exception
 * is thrown instead.
 */
internal fun <U, E: Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

internal fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Serves calls that have no typed error, passing UniffiNullRustCallStatusErrorHandler as the
    // error handler.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Runs a call and writes its result, reporting any exception as an unexpected error.
 */
internal fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    // Catches failures from both makeCall and writeReturn, but only Exception subclasses, so other
    // Throwables propagate. On success the status code is left untouched.
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

internal inline fun <T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // The reified E makes this runtime check possible. A matching exception is reported as
        // UNIFFI_CALL_ERROR with the buffer from lowerError, and any other exception is reported
        // as unexpected with its toString text.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

/**
 * A system property "uniffi.component.<componentName>.libraryOverride" replaces the default
 * library name. For "lanreza_ffi", the key is uniffi.component.lanreza_ffi.libraryOverride.
 */
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // The property is read on every call rather than cached, so setting it later still affects
    // later lookups.
    val libOverride = System.getProperty("uniffi.component.${componentName}.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "lanreza_ffi"
}

internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindingsContractVersion = 30
    // Get the scaffolding contract version by calling into the dylib
    val scaffoldingContractVersion = lib.ffi_lanreza_ffi_uniffi_contract_version()
    // The two versions must be equal; any difference makes this check throw a RuntimeException.
    if (bindingsContractVersion != scaffoldingContractVersion) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // Each checksum result is compared with a fixed Short, and the first mismatch throws.
    // Int.toShort keeps the low 16 bits, so constants above 32767 wrap to negative values; for
    // example, 64338.toShort() is 64338 - 65536 = -1198.
    if (lib.uniffi_lanreza_ffi_checksum_method_client_account() != 17056.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_add_member() != 5360.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_blind_token() != 20687.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_conversations() != 13408.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_export_state() != 64338.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_finalize_token() != 9430.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_join() != 12729.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_key_package() != 6905.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_my_tag() != 59274.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_public_key() != 32417.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_receive() != 54887.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_rename() != 34837.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_safety_number() != 39546.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_send() != 28326.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_send_file() != 12076.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_send_signal() != 35465.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_sign_challenge() != 30053.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_client_start_conversation() != 14480.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_tor_request() != 59376.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_tor_start() != 55947.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_method_tor_state() != 42448.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_constructor_client_new() != 6092.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_constructor_client_restore() != 25278.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lanreza_ffi_checksum_constructor_tor_new() != 59591.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * @suppress
 */
public fun uniffiEnsureInitialized() {
    // Referencing each object forces its class initialization, so whatever their initializers do
    // runs here rather than on first use.
    IntegrityCheckingUniffiLib
    UniffiLib
}

/**
 * Runs [block] on this object and destroys it afterwards; errors from destroy are ignored.
 */
inline fun <T : Disposable?, R> T.use(block: (T) -> R) =
    try {
        // destroy runs whether block returns or throws. Any Throwable from destroy is swallowed,
        // so an exception from block is the one that propagates, and a null receiver skips
        // destroy; the expression's value is block's result.
        block(this)
    } finally {
        try {
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }

// The fallback Jna cleaner, which is available for both Android, and the JVM.
private class UniffiJnaCleaner : UniffiCleaner {
    /**
     * The JNA cleaner is fetched once, when this instance is created, and is reused for every
     * registration.
     */
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    /**
     * Wraps the JNA cleanable so that callers see only UniffiCleaner.Cleanable.
     */
    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        UniffiJnaCleanable(cleaner.register(value, cleanUpTask))
}

private class UniffiJnaCleanable(
    private val cleanable: com.sun.jna.internal.Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    @Suppress("RedundantVisibilityModifier")
    public override fun clean() = cleanable.clean()
}

@OptIn(ExperimentalStdlibApi::class)
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // Use java.lang.ref.Cleaner when it is available…
        java.lang.Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        // … otherwise, fallback to the JNA cleaner.
        UniffiJnaCleaner()
    }
