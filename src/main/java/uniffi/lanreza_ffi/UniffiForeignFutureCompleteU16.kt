/*
 * JNA callback receiving Long callback data plus a by-value U16 result struct.
 */
package uniffi.lanreza_ffi

internal interface UniffiForeignFutureCompleteU16 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultU16.UniffiByValue,)
}
