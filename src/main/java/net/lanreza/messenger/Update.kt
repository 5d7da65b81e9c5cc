/*
 * States of an update check, from idle through checking to one result.
 */
package net.lanreza.messenger

sealed class Update {
    object Idle : Update()
    object Checking : Update()
    object UpToDate : Update()
    data class Available(val name: String, val url: String) : Update()
    data class Failed(val why: String) : Update()
}
