package uniffi.lanreza_ffi

/**
 * A locally-known conversation's label, member count, and current epoch.
 */
public data class ConversationInfo(
    var `label`: kotlin.String, 
    var `members`: kotlin.UInt, 
    var `epoch`: kotlin.ULong
) {
    /**
     * Empty companion so that extensions can be attached as Companion members.
     */
    public companion object
}
