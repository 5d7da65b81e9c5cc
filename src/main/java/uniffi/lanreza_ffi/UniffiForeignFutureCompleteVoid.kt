/*
 * JNA callback receiving Long callback data plus a by-value Void result struct.
 */
package uniffi.lanreza_ffi

internal interface UniffiForeignFutureCompleteVoid : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultVoid.UniffiByValue,)
}
