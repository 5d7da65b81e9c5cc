/*
 * Serializes a byte array as a 4-byte length followed by its raw bytes. read consumes that same
 * layout, and allocationSize reports the size that write uses, for example 7 bytes for a 3-byte
 * array.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

public object FfiConverterByteArray: FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }
    override fun allocationSize(value: ByteArray): ULong {
        return 4UL + value.size.toULong()
    }
    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}
