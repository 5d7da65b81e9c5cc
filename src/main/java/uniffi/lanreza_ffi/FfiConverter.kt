/*
 * Defines how one type crosses to native code: lift and lower handle direct arguments and returns,
 * and read and write handle the same value nested inside a buffer. The buffer helpers chain
 * allocationSize, write and read around allocating and freeing the buffer.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Moves one type across the FFI: lift/lower for arguments and returns, read/write for the same
 * value nested inside a buffer (big-endian).
 */
public interface FfiConverter<KotlinType, FfiType> {
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also { it.order(ByteOrder.BIG_ENDIAN) }
            write(value, bbuf)
            // allocationSize may overestimate, so len records only the bytes actually written:
            // "abc" through the string converter reserves 13 bytes and sets len to 7.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            // A failed write frees the buffer before rethrowing, so the allocation is not left
            // behind.
            RustBuffer.free(rbuf)
            throw e
        }
    }

    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            // Leftover bytes mean read and write disagree on the layout. The buffer is freed in
            // either case.
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }

    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    fun read(buf: ByteBuffer): KotlinType
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)
}
