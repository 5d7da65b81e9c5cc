package net.lanreza.messenger

/** Where the app is, which decides the top-level screen. */
sealed class Stage {
    /** Shows the setup screen. */
    object Fresh : Stage()
    /** Shows the setup screen. */
    object Locked : Stage()
    /** Shows the main navigation. */
    object Ready : Stage()
    /** Busy, with a status note to show. */
    data class Working(val note: String) : Stage()
}
