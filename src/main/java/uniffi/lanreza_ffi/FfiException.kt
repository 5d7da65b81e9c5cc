package uniffi.lanreza_ffi

sealed class FfiException(message: String): Exception(message) {
        // Each variant is a nested class
    // Flat enums carries a string error message, so no special implementation is necessary.
    class Failed(message: String) : FfiException(message)
    

    /**
     * Turns the error buffer of a failed call into an FfiException through
     * FfiConverterTypeFfiError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<FfiException> {
        override fun lift(error_buf: RustBuffer.ByValue): FfiException = FfiConverterTypeFfiError.lift(error_buf)
    }
}
