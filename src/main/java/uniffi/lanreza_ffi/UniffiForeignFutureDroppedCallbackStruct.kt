/*
 * JNA struct pairing a Long handle with a UniffiForeignFutureDroppedCallback; UniffiByValue passes
 * it by value, and uniffiSetValue copies both fields.
 */
package uniffi.lanreza_ffi

import com.sun.jna.Structure

/**
 * JNA lays fields out in this order, so it must match the native struct.
 */
@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFutureDroppedCallbackStruct(
    @JvmField var handle: Long = 0,
    @JvmField var `free`: UniffiForeignFutureDroppedCallback? = null,
 ) : Structure() {
    class UniffiByValue(
        handle: Long = 0,
        `free`: UniffiForeignFutureDroppedCallback? = null,
    ): UniffiForeignFutureDroppedCallbackStruct(handle,`free`,), Structure.ByValue

   internal fun uniffiSetValue(other: UniffiForeignFutureDroppedCallbackStruct) {
        handle = other.handle
        `free` = other.`free`
   }

}
