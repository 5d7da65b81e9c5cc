/*
 * Moves a Tor object across the boundary as a single 8-byte Long handle, both as a bare value and
 * inside a buffer.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

object FfiConverterTypeTor: FfiConverter<Tor, Long> {
    override fun lower(value: Tor): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Tor {
        return Tor(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Tor {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Tor) = 8UL

    override fun write(value: Tor, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
