/*
 * Serializes a conversation record as label, members and epoch placed back to back, with no count
 * or tag. For that reason read, write and allocationSize must keep this field order.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

/**
 * Fields back to back: label, members (4 bytes), epoch (8 bytes).
 */
public object FfiConverterTypeConversationInfo : FfiConverterRustBuffer<ConversationInfo> {
    /**
     * Constructor arguments are read left to right, which matches the write order below.
     */
    override fun read(buf: ByteBuffer): ConversationInfo =
        ConversationInfo(
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterULong.read(buf),
        )

    /**
     * The total is the sum of the three field bounds.
     */
    override fun allocationSize(value: ConversationInfo) = (
        FfiConverterString.allocationSize(value.label) +
            FfiConverterUInt.allocationSize(value.members) +
            FfiConverterULong.allocationSize(value.epoch)
    )

    override fun write(value: ConversationInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.label, buf)
        FfiConverterUInt.write(value.members, buf)
        FfiConverterULong.write(value.epoch, buf)
    }
}
