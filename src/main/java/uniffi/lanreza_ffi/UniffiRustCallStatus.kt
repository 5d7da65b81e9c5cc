/*
 * Mirrors the native call-status struct that FFI calls fill in: code 0 means success, 1 an error
 * with a payload in error_buf, and 2 a panic. create builds a by-value instance from given parts.
 */
package uniffi.lanreza_ffi

import com.sun.jna.Structure

/**
 * The field order must match the native layout, a byte code followed by the buffer, or fields are
 * read at the wrong offsets.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue: UniffiRustCallStatus(), Structure.ByValue
    
    fun isSuccess(): Boolean {
        return code == 0.toByte()
    }
    
    fun isError(): Boolean {
        return code == 1.toByte()
    }
    
    fun isPanic(): Boolean {
        return code == 2.toByte()
    }
    
    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }
}
