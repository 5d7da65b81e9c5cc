/*
 * Passes Client objects across as a 64-bit handle rather than as serialized fields.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

/**
 * Client is passed as a 64-bit handle, like Tor.
 */
public object FfiConverterTypeClient : FfiConverter<Client, Long> {
    /**
     * Each lower, including the one inside write, takes a fresh handle from uniffiCloneHandle.
     */
    override fun lower(value: Client): Long = value.uniffiCloneHandle()

    /**
     * Lifting wraps the handle in a new Client.
     */
    override fun lift(value: Long): Client = Client(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): Client = lift(buf.getLong())

    override fun allocationSize(value: Client) = 8UL

    override fun write(value: Client, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
