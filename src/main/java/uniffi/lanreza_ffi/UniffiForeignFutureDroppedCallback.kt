package uniffi.lanreza_ffi

// Callback to drop a Rust future, given its handle.
internal interface UniffiForeignFutureDroppedCallback : com.sun.jna.Callback {
    /**
     * Called with the Long handle of the future being dropped.
     */
    fun callback(`handle`: Long)
}
