/*
 * Holds an HTTP response's status code and raw body bytes.
 */
package uniffi.lanreza_ffi

data class HttpResponse (
    var `status`: kotlin.UShort, 
    var `body`: kotlin.ByteArray
) {
    companion object
}
