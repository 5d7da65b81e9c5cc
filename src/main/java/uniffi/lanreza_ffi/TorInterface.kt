/*
 * Contract Tor implements: send a request with method, URL, optional body and headers; start; read
 * TorState.
 */
package uniffi.lanreza_ffi

interface TorInterface {

    fun `request`(`method`: kotlin.String, `url`: kotlin.String, `body`: kotlin.ByteArray?, `headers`: Map<kotlin.String, kotlin.String>): HttpResponse
    fun `start`()
    fun `state`(): TorState
    
    companion object
}
