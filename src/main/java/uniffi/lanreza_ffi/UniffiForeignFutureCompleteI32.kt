/*
 * JNA callback receiving Long callback data plus a by-value I32 result struct.
 */
package uniffi.lanreza_ffi

internal interface UniffiForeignFutureCompleteI32 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultI32.UniffiByValue,)
}
