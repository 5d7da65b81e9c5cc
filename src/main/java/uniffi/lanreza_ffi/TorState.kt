/*
 * The four possible states are Off, Starting, Ready, and Failed, which carries a reason string.
 */
package uniffi.lanreza_ffi

sealed class TorState
{
    object Off : TorState()
    
    object Starting : TorState()
    
    object Ready : TorState()
    
    data class Failed(
        val `reason`: kotlin.String) : TorState() {
        companion object
    }
    
    companion object
    
}
