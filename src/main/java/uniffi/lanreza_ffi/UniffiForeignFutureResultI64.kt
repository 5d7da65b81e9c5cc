/*
 * Holds a Long result next to its call status in a JNA structure, with returnValue laid out before
 * callStatus.
 */
package uniffi.lanreza_ffi

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI64(
    @JvmField var returnValue: Long = 0,
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * This subclass marks the structure for passing by value rather than by pointer.
     */
    class UniffiByValue(
        returnValue: Long = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureResultI64(returnValue, callStatus), Structure.ByValue

    /**
     * Overwrites both fields from another instance. The status object becomes shared between them.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultI64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }
}
