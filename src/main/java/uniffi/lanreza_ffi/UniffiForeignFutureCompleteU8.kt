/*
 * JNA callback receiving Long callback data plus a by-value U8 result struct.
 */
package uniffi.lanreza_ffi

internal interface UniffiForeignFutureCompleteU8 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultU8.UniffiByValue,)
}
