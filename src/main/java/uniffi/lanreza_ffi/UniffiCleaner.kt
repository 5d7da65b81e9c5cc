package uniffi.lanreza_ffi

/**
 * @suppress
 * The cleaner interface for Object finalization code to run.
 *
 * The cleaner registers objects and returns cleanables.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    /**
     * Tor calls clean() on the returned Cleanable itself once its call counter reaches zero.
     */
    fun register(value: Any, cleanUpTask: Runnable): Cleanable

    companion object
}
