package uniffi.lanreza_ffi

/**
 * @suppress
 */
object NoHandle
