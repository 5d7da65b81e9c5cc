/*
 * Adapts java.lang.ref.Cleaner to UniffiCleaner, wrapping each registration's Cleanable in
 * JavaLangRefCleanable.
 */
package uniffi.lanreza_ffi

class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = java.lang.ref.Cleaner.create()

    override fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(
            cleaner.register(value, cleanUpTask),
        )
}
