/*
 * Declares an empty marker object that has no members and no state.
 */
package uniffi.lanreza_ffi

object UniffiWithHandle
