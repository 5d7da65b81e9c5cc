/*
 * Converts TorState to and from a buffer as a 4-byte tag: 1 is Off, 2 Starting, 3 Ready and 4
 * Failed. Only Failed is followed by its reason string, and read, allocationSize and write must
 * keep the same numbering.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

object FfiConverterTypeTorState : FfiConverterRustBuffer<TorState>{
    override fun read(buf: ByteBuffer): TorState {
        // An unknown tag throws RuntimeException rather than falling back to a default state.
        return when(buf.getInt()) {
            1 -> TorState.Off
            2 -> TorState.Starting
            3 -> TorState.Ready
            4 -> TorState.Failed(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: TorState): ULong {
        // The three states without data need only the 4-byte tag. Failed needs the tag plus the
        // string size of its reason.
        return when(value) {
            is TorState.Off -> 4UL
            is TorState.Starting -> 4UL
            is TorState.Ready -> 4UL
            is TorState.Failed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    FfiConverterString.allocationSize(value.reason)
                    + 4UL
                )
            }
        }
    }

    override fun write(value: TorState, buf: ByteBuffer) {
        when(value) {
            is TorState.Off -> {
                buf.putInt(1)
                Unit
            }
            is TorState.Starting -> {
                buf.putInt(2)
                Unit
            }
            is TorState.Ready -> {
                buf.putInt(3)
                Unit
            }
            is TorState.Failed -> {
                buf.putInt(4)
                Unit
                // The reason follows the tag, which matches the order read expects.
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }
    }
}
