/*
 * Carries the welcome and commit strings plus a list of notify strings.
 */
package uniffi.lanreza_ffi

data class Invitation (
    var `welcome`: kotlin.String, 
    var `commit`: kotlin.String, 
    var `notify`: List<kotlin.String>
) {
    companion object
}
