/*
 * Turns a failed call's error buffer into a caller-chosen error type E.
 */
package uniffi.lanreza_ffi

internal interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
