/*
 * JNA callback receiving Long callback data plus a by-value U64 result struct.
 */
package uniffi.lanreza_ffi

internal interface UniffiForeignFutureCompleteU64 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultU64.UniffiByValue,)
}
