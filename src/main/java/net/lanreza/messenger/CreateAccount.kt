package net.lanreza.messenger

import uniffi.lanreza_ffi.Client

/**
 * Mint a fresh key pair under the chosen id and passphrase, claim the id on the
 * relay (it answers 409 if the id is already taken), then publish key packages,
 * save the account and start the session.
 */
internal suspend fun Session.createAccount(wanted: String, passphrase: String) {
    // Ids are claimed and stored uppercase, so any typed case maps to one id.
    val id = wanted.uppercase()
    stage = Stage.Working("Deriving your keys — this is meant to be slow.")
    try {
        relay = makeRelay()
        awaitTor()
        issuanceKey = relay.getText("/v1/tokens/public-key")
        val fresh = core { Client(id, passphrase) }
        val created = relay.post(
            "/v1/accounts/$id",
            body = fresh.publicKey().toByteArray(),
            tolerated = setOf(409),
        )
        if (created.status == 409) {
            problem = "The ID $id is already taken. Roll another."
            stage = Stage.Fresh
            return
        }
        // Set only once the relay has accepted the id, so a taken id leaves any earlier client and
        // account untouched.
        client = fresh
        account = id
        publishKeyPackages()
        persist()
        vault.rememberPassphrase(passphrase)
        begin()
    } catch (e: Exception) {
        problem = e.message
        stage = Stage.Fresh
    }
}
