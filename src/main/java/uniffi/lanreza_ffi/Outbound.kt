/*
 * Pairs a list of wire strings with a list of tag strings.
 */
package uniffi.lanreza_ffi

data class Outbound (
    var `wires`: List<kotlin.String>, 
    var `tags`: List<kotlin.String>
) {
    companion object
}
