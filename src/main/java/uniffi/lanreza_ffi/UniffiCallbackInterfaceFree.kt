package uniffi.lanreza_ffi

/**
 * JNA callback native code invokes with a Long handle, returning nothing.
 */
internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    fun callback(`handle`: Long)
}
