package uniffi.lanreza_ffi

import java.nio.ByteBuffer

/**
 * One byte, 0 for null and 1 for a value, then the byte array when there is one.
 */
public object FfiConverterOptionalByteArray : FfiConverterRustBuffer<ByteArray?> {
    override fun read(buf: ByteBuffer): ByteArray? =
        if (buf.get().toInt() == 0) null else FfiConverterByteArray.read(buf)

    override fun allocationSize(value: ByteArray?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterByteArray.allocationSize(value)

    override fun write(value: ByteArray?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterByteArray.write(value, buf)
        }
    }
}
