package uniffi.lanreza_ffi

/**
 * @suppress
 * InternalException thrown when strange things happen.
 */
class InternalException(message: String) : kotlin.Exception(message)
