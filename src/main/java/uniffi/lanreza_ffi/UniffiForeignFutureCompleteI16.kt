/*
 * JNA callback receiving Long callback data plus a by-value I16 result struct.
 */
package uniffi.lanreza_ffi

internal interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultI16.UniffiByValue,)
}
