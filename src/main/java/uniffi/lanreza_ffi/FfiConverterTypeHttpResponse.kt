/*
 * Serializes an HTTP response as its status, then its body as a byte array, with no tag or
 * separator between them.
 */
package uniffi.lanreza_ffi

import java.nio.ByteBuffer

/**
 * Status (2 bytes), then the body as a byte array.
 */
public object FfiConverterTypeHttpResponse : FfiConverterRustBuffer<HttpResponse> {
    override fun read(buf: ByteBuffer): HttpResponse =
        HttpResponse(
            FfiConverterUShort.read(buf),
            FfiConverterByteArray.read(buf),
        )

    /**
     * The total is the two field bounds added together. Read, write and size must all keep the
     * status before the body.
     */
    override fun allocationSize(value: HttpResponse) = (
        FfiConverterUShort.allocationSize(value.status) +
            FfiConverterByteArray.allocationSize(value.body)
    )

    override fun write(value: HttpResponse, buf: ByteBuffer) {
        FfiConverterUShort.write(value.status, buf)
        FfiConverterByteArray.write(value.body, buf)
    }
}
