/*
 * JNA struct holding a Double return value and a by-value UniffiRustCallStatus, which default to
 * 0.0 and a fresh status; UniffiByValue is the pass-by-value form.
 */
package uniffi.lanreza_ffi

import com.sun.jna.Structure

/**
 * JNA uses this order for the memory layout, so it must match the native struct.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultF64(
    @JvmField var returnValue: Double = 0.0,
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
 ) : Structure() {
    class UniffiByValue(
        returnValue: Double = 0.0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultF64(returnValue,callStatus,), Structure.ByValue

   /**
    * Copies both fields from another instance into this one.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureResultF64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
   }

}
