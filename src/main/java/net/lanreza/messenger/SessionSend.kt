package net.lanreza.messenger

import kotlinx.coroutines.CancellationException

/** Sends the trimmed text to the active conversation and records it; any failure other than
 * cancellation becomes the problem message. */
suspend fun Session.sendText(text: String) {
    val body = text.trim()
    val cid = active ?: return
    val client = client ?: return
    if (body.isEmpty()) return
    try {
        val outbound = client.send(cid, body)
        deliver(outbound.wires, outbound.tags)
        // Recorded and persisted only after send and deliver both return, so a failed send leaves
        // no entry.
        record(cid, Entry(body, mine = true))
        persist()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        problem = e.message
    }
}
