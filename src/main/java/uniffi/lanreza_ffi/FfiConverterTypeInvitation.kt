/*
 * Serializes Invitation as its three fields in a fixed order with no tag: the welcome and commit
 * strings, then the notify string list. read rebuilds it positionally, so write and read must keep
 * that same order.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

object FfiConverterTypeInvitation: FfiConverterRustBuffer<Invitation> {
    override fun read(buf: ByteBuffer): Invitation {
        return Invitation(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: Invitation) = (
            FfiConverterString.allocationSize(value.welcome) +
            FfiConverterString.allocationSize(value.commit) +
            FfiConverterSequenceString.allocationSize(value.notify)
    )

    override fun write(value: Invitation, buf: ByteBuffer) {
            FfiConverterString.write(value.welcome, buf)
            FfiConverterString.write(value.commit, buf)
            FfiConverterSequenceString.write(value.notify, buf)
    }
}
