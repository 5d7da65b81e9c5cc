/*
 * JNA callback receiving Long callback data plus a by-value I8 result struct.
 */
package uniffi.lanreza_ffi

internal interface UniffiForeignFutureCompleteI8 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultI8.UniffiByValue,)
}
