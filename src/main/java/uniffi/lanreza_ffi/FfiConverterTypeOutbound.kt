/*
 * Serializes Outbound as two string lists, wires then tags, with no leading tag. read passes them
 * positionally to the constructor, so write and read must keep that order.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

object FfiConverterTypeOutbound: FfiConverterRustBuffer<Outbound> {
    override fun read(buf: ByteBuffer): Outbound {
        return Outbound(
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: Outbound) = (
            FfiConverterSequenceString.allocationSize(value.wires) +
            FfiConverterSequenceString.allocationSize(value.tags)
    )

    override fun write(value: Outbound, buf: ByteBuffer) {
            FfiConverterSequenceString.write(value.wires, buf)
            FfiConverterSequenceString.write(value.tags, buf)
    }
}
