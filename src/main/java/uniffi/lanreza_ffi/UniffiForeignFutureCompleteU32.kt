/*
 * JNA callback receiving Long callback data plus a by-value U32 result struct.
 */
package uniffi.lanreza_ffi

internal interface UniffiForeignFutureCompleteU32 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultU32.UniffiByValue,)
}
