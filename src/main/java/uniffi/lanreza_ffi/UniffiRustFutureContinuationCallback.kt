/*
 * A JNA callback type that native code invokes with a data value and a poll result.
 */
package uniffi.lanreza_ffi

import com.sun.jna.Callback

internal fun interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(`data`: Long, `pollResult`: Byte)
}
