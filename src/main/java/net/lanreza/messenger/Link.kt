/*
 * Connection states: connecting, online, or offline with a reason.
 */
package net.lanreza.messenger

internal sealed class Link {
    object Connecting : Link()
    object Online : Link()
    data class Offline(val why: String) : Link()
}
