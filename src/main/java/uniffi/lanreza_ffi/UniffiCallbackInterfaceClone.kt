/*
 * JNA callback native code invokes with a Long handle, returning a Long.
 */
package uniffi.lanreza_ffi

internal interface UniffiCallbackInterfaceClone : com.sun.jna.Callback {
    fun callback(`handle`: Long): Long
}
