/*
 * Holds a single message: optional text, an optional file with its name, MIME type and bytes, and
 * an ownership flag.
 */
package net.lanreza.messenger

internal data class Entry(
    val text: String? = null,
    val fileName: String? = null,
    val mime: String? = null,
    val data: ByteArray? = null,
    val mine: Boolean,
)
