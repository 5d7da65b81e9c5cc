/*
 * Adapts a java.lang.ref.Cleaner registration to the UniffiCleaner.Cleanable interface.
 */
package uniffi.lanreza_ffi

/**
 * Wraps a java.lang.ref.Cleaner registration.
 */
class JavaLangRefCleanable(
    val cleanable: java.lang.ref.Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
