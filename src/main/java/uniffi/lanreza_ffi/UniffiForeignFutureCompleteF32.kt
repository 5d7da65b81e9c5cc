/*
 * JNA callback receiving Long callback data plus a by-value F32 result struct.
 */
package uniffi.lanreza_ffi

internal interface UniffiForeignFutureCompleteF32 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultF32.UniffiByValue,)
}
