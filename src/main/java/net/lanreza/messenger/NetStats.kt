package net.lanreza.messenger

import kotlin.concurrent.atomics.AtomicLong

/** Bytes this install has moved over the network, both routes, counted by [Relay]. */
object NetStats {
    val sentBytes = AtomicLong(0L)
    val recvBytes = AtomicLong(0L)
}

fun formatBytes(n: Long): String {
    // Values are divided by 1024 up to GB and no further. For example, 1536 gives "1.5 KB",
    // and 2048 GB stays "2048.0 GB". The decimal separator follows the default locale.
    if (n < 1024) return "$n B"
    val units = listOf("KB", "MB", "GB")
    var v = n.toDouble() / 1024.0
    var i = 0
    while (v >= 1024.0 && i < units.size - 1) { v /= 1024.0; i++ }
    return String.format("%.1f %s", v, units[i])
}
