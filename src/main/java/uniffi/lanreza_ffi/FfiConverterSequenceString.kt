/*
 * Serializes a string list as a 4-byte count followed by each length-prefixed string, keeping
 * their order.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

/**
 * A 4-byte count, then each string.
 */
public object FfiConverterSequenceString : FfiConverterRustBuffer<List<String>> {
    override fun read(buf: ByteBuffer): List<String> {
        val len = buf.getInt()
        // Strings are read in index order. A negative count makes List throw.
        return List(len) { FfiConverterString.read(buf) }
    }

    override fun allocationSize(value: List<String>): ULong =
        4UL + value.sumOf { FfiConverterString.allocationSize(it) }

    override fun write(value: List<String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterString.write(it, buf) }
    }
}
