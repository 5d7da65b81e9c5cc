/*
 * Serializes the error type as a 4-byte variant tag followed by the message as a length-prefixed
 * string.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

/**
 * A flat error: the 4-byte variant (1 Failed), then its message.
 */
public object FfiConverterTypeFfiError : FfiConverterRustBuffer<FfiException> {
    override fun read(buf: ByteBuffer): FfiException =
        when (buf.getInt()) {
            1 -> FfiException.Failed(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }

    /**
     * A null message is sized and written as an empty string, so it reads back as Failed carrying
     * an empty string.
     */
    override fun allocationSize(value: FfiException): ULong =
        4UL + FfiConverterString.allocationSize(value.message.orEmpty())

    override fun write(value: FfiException, buf: ByteBuffer) {
        when (value) {
            is FfiException.Failed -> buf.putInt(1)
        }
        FfiConverterString.write(value.message.orEmpty(), buf)
    }
}
