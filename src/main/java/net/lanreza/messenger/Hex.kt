package net.lanreza.messenger

// Hex on the wire, bytes in hand.

fun hexToBytes(hex: String): ByteArray {
    val clean = hex.trim()
    // An odd-length string drops its last digit: "abc" gives one byte, 0xab.
    val out = ByteArray(clean.length / 2)
    for (i in out.indices) {
        // High digit shifted into the upper nibble: "3f" gives 0x3f, or 63.
        out[i] = ((hexDigit(clean[i * 2]) shl 4) or hexDigit(clean[i * 2 + 1])).toByte()
    }
    return out
}

fun bytesToHex(bytes: ByteArray): String {
    val builder = StringBuilder(bytes.size * 2)
    // Masking stops negative bytes sign-extending: -1 prints as "ff".
    for (b in bytes) builder.append("%02x".format(b.toInt() and 0xff))
    return builder.toString()
}

/** Hex form of the string's UTF-8 bytes, as used for slot tags. */
fun String.asTagHex(): String = bytesToHex(toByteArray(Charsets.UTF_8))

// The relay answers with an array of quoted hex strings; a regex is enough to
// read that shape without a serialization dependency.
fun parseJsonStringArray(text: String): List<String> {
    val trimmed = text.trim()
    if (!trimmed.startsWith("[")) return emptyList()
    // Only quoted all-hex strings match; empty ones are discarded.
    return Regex("\"([0-9a-fA-F]*)\"").findAll(trimmed)
        .map { it.groupValues[1] }
        .filter { it.isNotEmpty() }
        .toList()
}

/** Value of one hex digit; anything else reads as 0. */
private fun hexDigit(c: Char): Int = when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    in 'A'..'F' -> c - 'A' + 10
    else -> 0
}
