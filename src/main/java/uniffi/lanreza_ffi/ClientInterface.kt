/*
 * Declares what callers can invoke on a client: account and key queries, conversation management,
 * sending messages, files and signals, receiving padded hex payloads, and token and challenge
 * handling. Every parameter is a String except the ByteArray file data, and most results are
 * Strings; the interface holds no state or logic.
 */
package uniffi.lanreza_ffi

@Suppress("RedundantVisibilityModifier")
public interface ClientInterface {
    
    fun `account`(): String
    
    fun `addMember`(`label`: String, `peerId`: String, `peerAccountKeyHex`: String, `keyPackageHex`: String): Invitation
    
    fun `blindToken`(`issuanceKeyDerHex`: String): String
    
    fun `conversations`(): List<ConversationInfo>
    
    fun `exportState`(): String
    
    fun `finalizeToken`(`issuanceKeyDerHex`: String, `blindSigHex`: String): String
    
    fun `join`(`paddedHex`: String): String
    
    fun `keyPackage`(): String
    
    fun `myTag`(`label`: String): String
    
    fun `publicKey`(): String
    
    fun `receive`(`label`: String, `paddedHex`: String): Inbound
    
    fun `rename`(`from`: String, `to`: String)
    
    fun `safetyNumber`(`peerKeyHex`: String): String
    
    fun `send`(`label`: String, `text`: String): Outbound
    
    fun `sendFile`(`label`: String, `name`: String, `mime`: String, `data`: ByteArray): Outbound
    
    fun `sendSignal`(`label`: String, `callHex`: String, `kind`: String, `body`: String): Outbound
    
    fun `signChallenge`(`challengeHex`: String): String
    
    fun `startConversation`(`label`: String)
    
    /**
     * The empty companion object lets other code attach extension members to
     * ClientInterface.Companion.
     */
    companion object
}
