/*
 * Maps ULong to the signed Long used across the boundary bit for bit, so Long -1 lifts to
 * 18446744073709551615 and lowers back to -1.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong {
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    override fun lower(value: ULong): Long {
        return value.toLong()
    }

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
