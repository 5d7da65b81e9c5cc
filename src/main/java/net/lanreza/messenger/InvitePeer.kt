package net.lanreza.messenger

/**
 * Invite a peer by account id: claim one of their key packages, look up their
 * account, add them to the conversation, then deposit the commit to every
 * existing member and the welcome to the new one. [named] names the
 * conversation (the peer's id when blank).
 */
internal suspend fun Session.invitePeer(rawPeer: String, named: String) {
    // Uppercased to match how create() stores ids.
    val peer = rawPeer.trim().uppercase()
    val c = client ?: return
    if (peer.isEmpty()) return
    try {
        val label = named.ifEmpty { peer }
        val kp = relay.post("/v1/keypackages/$peer/claim")
        val bundle = kp.body.toString(Charsets.UTF_8).trim()
        if (bundle.isEmpty()) {
            problem = "$peer has no key packages, or has never connected."
            return
        }
        val peerAddress = relay.getText("/v1/accounts/$peer")
        if (peerAddress.isEmpty()) {
            problem = "$peer is not a registered id."
            return
        }
        // A failure to start the conversation is ignored.
        try { c.startConversation(label) } catch (ignored: Exception) { }
        val invite = c.addMember(label, peer, peerAddress, bundle)
        // A failed lookup stores an empty safety number instead of aborting the invite.
        safetyNumbers[label] = runCatching { c.safetyNumber(peerAddress) }.getOrNull().orEmpty()
        // The commit to every existing member; the welcome to the new one.
        for (address in invite.notify) {
            relay.deposit(address, invite.commit, token())
        }
        // The welcome goes to peer.asTagHex(), not to peerAddress.
        val peerTag = peer.asTagHex()
        relay.deposit(peerTag, invite.welcome, token())
        active = label
        // Cleared only on success, so a failure or early return above leaves pendingPeer as it
        // was.
        pendingPeer = ""
        refresh()
        persist()
    } catch (e: Exception) {
        problem = e.message
    }
}
