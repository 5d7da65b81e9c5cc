/*
 * JNA callback receiving Long callback data plus a by-value I64 result struct.
 */
package uniffi.lanreza_ffi

internal interface UniffiForeignFutureCompleteI64 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultI64.UniffiByValue,)
}
