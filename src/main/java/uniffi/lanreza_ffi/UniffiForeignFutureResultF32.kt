/*
 * JNA struct holding a Float return value and a by-value UniffiRustCallStatus, which default to
 * 0.0f and a fresh status; UniffiByValue is the pass-by-value form.
 */
package uniffi.lanreza_ffi

import com.sun.jna.Structure

/**
 * JNA uses this order for the memory layout, so it must match the native struct.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultF32(
    @JvmField var returnValue: Float = 0.0f,
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
 ) : Structure() {
    class UniffiByValue(
        returnValue: Float = 0.0f,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultF32(returnValue,callStatus,), Structure.ByValue

   /**
    * Copies both fields from another instance into this one.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureResultF32) {
        returnValue = other.returnValue
        callStatus = other.callStatus
   }

}
