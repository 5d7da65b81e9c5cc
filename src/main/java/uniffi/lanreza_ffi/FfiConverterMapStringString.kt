/*
 * Serializes a string map as a 4-byte entry count, then each key followed by its value, with every
 * string length-prefixed.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

/**
 * A 4-byte count, then each key followed by its value.
 */
public object FfiConverterMapStringString : FfiConverterRustBuffer<Map<String, String>> {
    override fun read(buf: ByteBuffer): Map<String, String> {
        val len = buf.getInt()
        return buildMap(len) {
            // The key is read before its value because arguments are evaluated left to right. A
            // repeated key keeps its later value.
            repeat(len) { put(FfiConverterString.read(buf), FfiConverterString.read(buf)) }
        }
    }

    /**
     * For {"a": "bc"} this reserves 4 + 7 + 10 = 21 bytes.
     */
    override fun allocationSize(value: Map<String, String>): ULong =
        4UL + value.entries.sumOf { (k, v) -> FfiConverterString.allocationSize(k) + FfiConverterString.allocationSize(v) }

    override fun write(value: Map<String, String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterString.write(v, buf)
        }
    }
}
