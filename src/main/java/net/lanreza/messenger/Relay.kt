package net.lanreza.messenger

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.lanreza_ffi.Tor

/** A relay and the route that reaches it — one HTTP client for both. */
class Relay(
    private val base: String,
    private val tor: Tor?,
    private val onData: (Int) -> Unit = {},
) {
    /** A transport result: the body, and the HTTP status it came back with. */
    data class Response(val body: ByteArray, val status: Int)

    /** Something the user should be told. */
    class Failure(message: String) : Exception(message)

    private suspend fun perform(
        method: String,
        path: String,
        body: ByteArray? = null,
        contentType: String? = null,
        token: String? = null,
        extra: Map<String, String> = emptyMap(),
        tolerated: Set<Int> = emptySet(),
    ): Response {
        /**
         * The copy leaves the caller's map untouched; content type and token replace any entry in
         * extra under the same key.
         */
        val headers = HashMap(extra)
        if (contentType != null) headers["content-type"] = contentType
        if (token != null) headers["x-lanreza-token"] = token

        /**
         * Both routes block, so they run on the IO dispatcher rather than the caller's.
         */
        val response = withContext(Dispatchers.IO) {
            if (tor != null) overTor(method, path, body, headers)
            else overHttps(method, path, body, headers)
        }
        NetStats.sentBytes.fetchAndAdd((body?.size ?: 0).toLong())
        NetStats.recvBytes.fetchAndAdd(response.body.size.toLong())

        /**
         * Statuses listed in tolerated come back as a Response for the caller to inspect instead
         * of throwing.
         */
        if (response.status !in 200..299 && response.status !in tolerated) {
            throw Failure("The server refused $path (HTTP ${response.status}).")
        }
        return response
    }

    private fun overHttps(
        method: String,
        path: String,
        body: ByteArray?,
        headers: Map<String, String>,
    ): Response {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 30_000
            connection.readTimeout = 120_000
            for ((key, value) in headers) connection.setRequestProperty(key, value)
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            // For non-2xx replies the body sits on errorStream, which may be null; the next line
            // then reads it as empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val payload = stream?.readBytes() ?: ByteArray(0)
            // Counts request plus response body bytes, not headers: a 100-byte upload with a
            // 400-byte reply reports 500.
            onData((body?.size ?: 0) + payload.size)
            return Response(payload, status)
        } catch (e: Exception) {
            throw Failure("Cannot reach the server. ${e.message}")
        } finally {
            // Runs on success and on failure, so the connection is always released.
            connection.disconnect()
        }
    }

    private fun overTor(
        method: String,
        path: String,
        body: ByteArray?,
        headers: Map<String, String>,
    ): Response {
        return try {
            val result = tor!!.request(method, base + path, body, headers)
            onData((body?.size ?: 0) + result.body.size)
            // Masking to 16 bits keeps the status within 0..65535 whatever sign the converted
            // value carries.
            Response(result.body, result.status.toInt() and 0xFFFF)
        } catch (e: Exception) {
            // The cause's message is dropped here, unlike the HTTPS route.
            throw Failure("Tor could not reach the relay.")
        }
    }

    suspend fun get(path: String): ByteArray = perform("GET", path).body

    suspend fun getText(path: String): String = get(path).toString(Charsets.UTF_8).trim()

    suspend fun post(
        path: String,
        body: ByteArray? = null,
        contentType: String? = null,
        token: String? = null,
        headers: Map<String, String> = emptyMap(),
        tolerated: Set<Int> = emptySet(),
    ): Response = perform(
        "POST",
        path,
        body,
        contentType,
        token = token,
        extra = headers,
        tolerated = tolerated
    )

    /** Fetches the wire messages waiting in a slot. */
    suspend fun collect(tag: String): List<String> {
        // A body that is not a JSON array yields an empty list.
        val text = get("/v1/queue/$tag").toString(Charsets.UTF_8).trim()
        return parseJsonStringArray(text)
    }

    /** Deposit one wire message into a slot. */
    suspend fun deposit(tag: String, wire: String, token: String?) {
        // The wire string is hex and goes out as its raw bytes, with no content type.
        post("/v1/queue/$tag", hexToBytes(wire), token = token)
    }

    companion object {
        /** Where the Tor route lands on the relay (its onion service). */
        const val ONION =
            "http://onion-relay.example"

        /** Where the standard route lands. */
        const val STANDARD = "https://relay.example"
    }
}
