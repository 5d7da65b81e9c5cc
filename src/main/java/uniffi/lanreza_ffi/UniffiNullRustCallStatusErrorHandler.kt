/*
 * Treats any error payload as unexpected: it frees the buffer and then returns a generic
 * InternalException.
 */
package uniffi.lanreza_ffi

internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
