/*
 * A closed set of inbound results: Nothing carries no data, Text one string, File name, mime and
 * data strings, and Signal call, kind and body strings.
 */
package uniffi.lanreza_ffi

sealed class Inbound{
    object Nothing: Inbound() {
        
        
    }
    
    data class Text(
        val `text`: kotlin.String) : Inbound() {
        companion object
    }
    
    data class File(
        val `name`: kotlin.String, 
        val `mime`: kotlin.String, 
        val `data`: kotlin.String) : Inbound() {
        companion object
    }
    
    data class Signal(
        val `call`: kotlin.String, 
        val `kind`: kotlin.String, 
        val `body`: kotlin.String) : Inbound() {
        companion object
    }
    

    
}
