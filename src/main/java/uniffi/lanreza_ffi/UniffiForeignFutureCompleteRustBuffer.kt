/*
 * JNA callback receiving Long callback data plus a by-value RustBuffer result struct.
 */
package uniffi.lanreza_ffi

internal interface UniffiForeignFutureCompleteRustBuffer : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultRustBuffer.UniffiByValue,)
}
