/*
 * Serializes a list of conversation records as a 4-byte count, then passes each record through the
 * single-record converter, keeping their order.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

/**
 * A 4-byte count, then each conversation record.
 */
public object FfiConverterSequenceTypeConversationInfo : FfiConverterRustBuffer<List<ConversationInfo>> {
    override fun read(buf: ByteBuffer): List<ConversationInfo> {
        val len = buf.getInt()
        return List(len) { FfiConverterTypeConversationInfo.read(buf) }
    }

    /**
     * An empty list takes exactly 4 bytes, which hold the zero count.
     */
    override fun allocationSize(value: List<ConversationInfo>): ULong =
        4UL + value.sumOf { FfiConverterTypeConversationInfo.allocationSize(it) }

    override fun write(value: List<ConversationInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterTypeConversationInfo.write(it, buf) }
    }
}
