/*
 * Converts the Inbound sum type to and from a byte buffer as a 4-byte integer tag followed by that
 * variant's string fields, each handled by FfiConverterString. read picks the variant from the
 * tag, and allocationSize predicts how many bytes write will emit. write puts the tag first and
 * then the fields, so all three methods must agree on tag numbers and field order.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

object FfiConverterTypeInbound : FfiConverterRustBuffer<Inbound>{
    override fun read(buf: ByteBuffer): Inbound {
        // Tags run from 1 to 4, in the same order that write uses. Any other tag, such as 0 or 5,
        // ends in a RuntimeException instead of a guessed variant.
        return when(buf.getInt()) {
            1 -> Inbound.Text(
                FfiConverterString.read(buf),
                )
            // The three strings are passed positionally, so they must be read in the order write
            // puts them: name, mime, data. Signal follows the same rule with call, kind, body.
            2 -> Inbound.File(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            3 -> Inbound.Signal(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            // Nothing has no fields, so only its tag is consumed.
            4 -> Inbound.Nothing
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Each case is 4 bytes for the tag plus the string size of each field. Nothing has no fields
     * and needs exactly 4 bytes.
     */
    override fun allocationSize(value: Inbound): ULong {
        return when(value) {
            is Inbound.Text -> {
                (
                    FfiConverterString.allocationSize(value.text)
                    + 4UL
                )
            }
            is Inbound.File -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    FfiConverterString.allocationSize(value.name)
                    + 4UL
                    + FfiConverterString.allocationSize(value.mime)
                    + FfiConverterString.allocationSize(value.data)
                )
            }
            is Inbound.Signal -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    FfiConverterString.allocationSize(value.call)
                    + 4UL
                    + FfiConverterString.allocationSize(value.kind)
                    + FfiConverterString.allocationSize(value.body)
                )
            }
            is Inbound.Nothing -> 4UL
        }
    }

    override fun write(value: Inbound, buf: ByteBuffer) {
        when(value) {
            is Inbound.Text -> {
                buf.putInt(1)
                Unit
                FfiConverterString.write(value.text, buf)
                Unit
            }
            is Inbound.File -> {
                buf.putInt(2)
                Unit
                FfiConverterString.write(value.name, buf)
                FfiConverterString.write(value.mime, buf)
                FfiConverterString.write(value.data, buf)
                Unit
            }
            is Inbound.Signal -> {
                buf.putInt(3)
                Unit
                FfiConverterString.write(value.call, buf)
                FfiConverterString.write(value.kind, buf)
                FfiConverterString.write(value.body, buf)
                Unit
            }
            is Inbound.Nothing -> {
                buf.putInt(4)
                Unit
            }
        }
    }
}
