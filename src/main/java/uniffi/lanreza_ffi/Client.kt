/*
 * Wraps a native object reached through a Long handle and exposes its operations as Kotlin methods
 * that convert arguments and results with the FfiConverter helpers. Every instance method runs
 * inside callWithHandle. That method raises callCounter so the native object stays alive for the
 * call, hands the native function a cloned handle, and lowers the count again afterwards. The
 * native object is freed by cleanable.clean() only when the counter reaches zero, which takes a
 * destroy (or close) plus the end of every running call. Errors reported through the status
 * argument surface as FfiException.
 */
package uniffi.lanreza_ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class Client: Disposable, AutoCloseable, ClientInterface
 {

    // Wraps an existing handle without calling the native constructor; the marker parameter only
    // selects this overload. The clean action receives the handle value, not this object.
    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     * Constructor for no-handle objects. Use a real constructor instead.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // Handle 0 marks an object with no native counterpart: UniffiCleanAction skips freeing it
        // and uniffiCloneHandle refuses it, so every interface method on such an instance throws
        // InternalException.
        this.handle = 0
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(0))
    }

    // Calls the native constructor with both strings lowered; if it reports an error, the
    // FfiException is thrown before the handle-taking constructor runs, so no cleaner is
    // registered.
    constructor(account: kotlin.String, passphrase: kotlin.String) : 
        this(UniffiWithHandle, 
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_constructor_client_new(FfiConverterString.lower(account), FfiConverterString.lower(passphrase),_status)
}
    )

    // Native handle held by this instance, 0 only for NoHandle objects; methods never pass it to
    // native functions directly, only clones from uniffiCloneHandle.
    protected val handle: Long
    // Registration whose clean() runs UniffiCleanAction; it is called from destroy or
    // callWithHandle, whichever drops callCounter to zero.
    protected val cleanable: UniffiCleaner.Cleanable

    // Ensures the object's own reference is released once, however many times destroy or close is
    // called.
    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, plus one per call in progress. Example: one call
    // running gives 2, destroy drops it to 1, and that call's finally drops it to 0 and triggers
    // clean().
    private val callCounter = AtomicLong(1L)

    // Releases the object's own reference; the native free happens now only if no call is running,
    // otherwise when the last running call finishes.
    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Lets the object be used with use {} or try-with-resources; destroy already ignores repeat
    // calls.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Runs block with a fresh clone of the handle while holding a count on callCounter. Zero means
    // already destroyed and Long.MAX_VALUE means the increment would overflow; both throw before
    // any native call. The compare-and-set loop retries when another thread changed the counter
    // between get and set, so a call can never revive an object whose count already reached zero.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The clone is made inside try, so a failing clone still reaches the finally and
            // undoes the increment.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran during this call, this last decrement is the one that frees the
                // native object.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't free it.
                return
            }
            // Runs only after the count has reached zero, through clean(); the free goes through
            // uniffiRustCall, which checks its status.
            uniffiRustCall() { status ->
                UniffiLib.uniffi_lanreza_ffi_fn_free_client(handle, status)
            }
        }
    }

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        // Each call asks the native side for a new handle to the same object; callWithHandle
        // passes this clone, not the stored handle, to the native method.
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_lanreza_ffi_fn_clone_client(handle, status)
        }
    }

    // Same shape as every method below: callWithHandle supplies the cloned handle as it,
    // uniffiRustCallWithError turns an error status into FfiException, and let lifts the returned
    // value into a Kotlin String.
    @Throws(FfiException::class) 
    override fun `account`(): kotlin.String =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_account(
        it, _status)
}
        }.let {
            FfiConverterString.lift(it)
        }


    // The four strings are lowered in parameter order, and the result is lifted into an
    // Invitation.
    @Throws(FfiException::class) 
    override fun `addMember`(`label`: kotlin.String, `peerId`: kotlin.String, `peerAccountKeyHex`: kotlin.String, `keyPackageHex`: kotlin.String): Invitation =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_add_member(
        it, FfiConverterString.lower(`label`), FfiConverterString.lower(`peerId`), FfiConverterString.lower(`peerAccountKeyHex`), FfiConverterString.lower(`keyPackageHex`),_status)
}
        }.let {
            FfiConverterTypeInvitation.lift(it)
        }


    @Throws(FfiException::class) 
    override fun `blindToken`(`issuanceKeyDerHex`: kotlin.String): kotlin.String =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_blind_token(
        it, FfiConverterString.lower(`issuanceKeyDerHex`),_status)
}
        }.let {
            FfiConverterString.lift(it)
        }


    // The result is lifted as a List of ConversationInfo through the sequence converter.
    @Throws(FfiException::class) 
    override fun `conversations`(): List<ConversationInfo> =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_conversations(
        it, _status)
}
        }.let {
            FfiConverterSequenceTypeConversationInfo.lift(it)
        }


    @Throws(FfiException::class) 
    override fun `exportState`(): kotlin.String =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_export_state(
        it, _status)
}
        }.let {
            FfiConverterString.lift(it)
        }


    @Throws(FfiException::class) 
    override fun `finalizeToken`(`issuanceKeyDerHex`: kotlin.String, `blindSigHex`: kotlin.String): kotlin.String =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_finalize_token(
        it, FfiConverterString.lower(`issuanceKeyDerHex`), FfiConverterString.lower(`blindSigHex`),_status)
}
        }.let {
            FfiConverterString.lift(it)
        }


    @Throws(FfiException::class) 
    override fun `join`(`paddedHex`: kotlin.String): kotlin.String =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_join(
        it, FfiConverterString.lower(`paddedHex`),_status)
}
        }.let {
            FfiConverterString.lift(it)
        }


    @Throws(FfiException::class) 
    override fun `keyPackage`(): kotlin.String =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_key_package(
        it, _status)
}
        }.let {
            FfiConverterString.lift(it)
        }


    @Throws(FfiException::class) 
    override fun `myTag`(`label`: kotlin.String): kotlin.String =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_my_tag(
        it, FfiConverterString.lower(`label`),_status)
}
        }.let {
            FfiConverterString.lift(it)
        }


    @Throws(FfiException::class) 
    override fun `publicKey`(): kotlin.String =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_public_key(
        it, _status)
}
        }.let {
            FfiConverterString.lift(it)
        }


    // The result is lifted into an Inbound.
    @Throws(FfiException::class) 
    override fun `receive`(`label`: kotlin.String, `paddedHex`: kotlin.String): Inbound =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_receive(
        it, FfiConverterString.lower(`label`), FfiConverterString.lower(`paddedHex`),_status)
}
        }.let {
            FfiConverterTypeInbound.lift(it)
        }


    // Nothing is lifted here; the method only forwards both lowered strings and reports errors.
    @Throws(FfiException::class) 
    override fun `rename`(`from`: kotlin.String, `to`: kotlin.String) =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_rename(
        it, FfiConverterString.lower(`from`), FfiConverterString.lower(`to`),_status)
}
        }


    @Throws(FfiException::class) 
    override fun `safetyNumber`(`peerKeyHex`: kotlin.String): kotlin.String =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_safety_number(
        it, FfiConverterString.lower(`peerKeyHex`),_status)
}
        }.let {
            FfiConverterString.lift(it)
        }


    // send, sendFile and sendSignal all lift their result into Outbound.
    @Throws(FfiException::class) 
    override fun `send`(`label`: kotlin.String, `text`: kotlin.String): Outbound =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_send(
        it, FfiConverterString.lower(`label`), FfiConverterString.lower(`text`),_status)
}
        }.let {
            FfiConverterTypeOutbound.lift(it)
        }


    // The byte array is lowered with FfiConverterByteArray; it is the only non-string argument in
    // this class.
    @Throws(FfiException::class) 
    override fun `sendFile`(`label`: kotlin.String, `name`: kotlin.String, `mime`: kotlin.String, `data`: kotlin.ByteArray): Outbound =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_send_file(
        it, FfiConverterString.lower(`label`), FfiConverterString.lower(`name`), FfiConverterString.lower(`mime`), FfiConverterByteArray.lower(`data`),_status)
}
        }.let {
            FfiConverterTypeOutbound.lift(it)
        }


    @Throws(FfiException::class) 
    override fun `sendSignal`(`label`: kotlin.String, `callHex`: kotlin.String, `kind`: kotlin.String, `body`: kotlin.String): Outbound =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_send_signal(
        it, FfiConverterString.lower(`label`), FfiConverterString.lower(`callHex`), FfiConverterString.lower(`kind`), FfiConverterString.lower(`body`),_status)
}
        }.let {
            FfiConverterTypeOutbound.lift(it)
        }


    @Throws(FfiException::class) 
    override fun `signChallenge`(`challengeHex`: kotlin.String): kotlin.String =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_sign_challenge(
        it, FfiConverterString.lower(`challengeHex`),_status)
}
        }.let {
            FfiConverterString.lift(it)
        }


    // Like rename, this returns nothing lifted and fails only through FfiException.
    @Throws(FfiException::class) 
    override fun `startConversation`(`label`: kotlin.String) =
        callWithHandle {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_client_start_conversation(
        it, FfiConverterString.lower(`label`),_status)
}
        }



    companion object {
        
        /**
         * Builds a Client from the native restore constructor instead of the new constructor, and
         * FfiConverterTypeClient.lift wraps the returned value as a Client. An error status throws
         * FfiException, and no Client is created.
         */
        @Throws(FfiException::class) fun `restore`(`blobHex`: kotlin.String, `passphrase`: kotlin.String): Client {
            return FfiConverterTypeClient.lift(
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_constructor_client_restore(
        FfiConverterString.lower(`blobHex`), FfiConverterString.lower(`passphrase`),_status)
}
            )
        }
        
    }
    

}
