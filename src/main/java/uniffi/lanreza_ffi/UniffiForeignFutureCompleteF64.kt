/*
 * JNA callback receiving Long callback data plus a by-value F64 result struct.
 */
package uniffi.lanreza_ffi

internal interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultF64.UniffiByValue,)
}
