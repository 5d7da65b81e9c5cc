package uniffi.lanreza_ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Wraps a native Tor handle. Calls hold a cloned handle, and the native free runs once the last
 * holder is done.
 */
open class Tor: Disposable, AutoCloseable, TorInterface
{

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
     */
    constructor(noHandle: NoHandle) {
        // A handle of 0 marks a NoHandle object: the clean action skips the free, and
        // uniffiCloneHandle throws.
        this.handle = 0
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(this.handle))
    }

    // If the native constructor throws FfiException, no object is built and no cleaner is
    // registered.
    constructor(`stateDir`: kotlin.String, `cacheDir`: kotlin.String) :
        this(
    UniffiWithHandle,
    // Call the (fallible) function before creating any half-initialized object
    
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_constructor_tor_new(FfiConverterString.lower(`stateDir`),FfiConverterString.lower(`cacheDir`),_status)
}
)
    

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, which destroy() gives up. Whichever decrement
    // reaches 0 runs the cleanup.
    private val callCounter: AtomicLong = AtomicLong(1L)

    // Only the first call decrements, so repeat calls do nothing. If a call is still running, the
    // free waits until it finishes.
    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement aligns with the AtomicLong initializer in our constructor.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Example: the counter is 1 and a call raises it to 2. A destroy() during that call drops it
    // to 1, and the call's finally drops it to 0, which frees the handle.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refusing at MAX_VALUE stops the counter from wrapping negative.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a fresh clone from uniffi_lanreza_ffi_fn_clone_tor, not the stored
            // handle.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_lanreza_ffi_fn_free_tor(handle, status)
            }
        }
    }

    // Throws InternalException for NoHandle objects instead of passing 0 to native code.
    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_lanreza_ffi_fn_clone_tor(handle, status)
        }
    }

    companion object
    // A native error surfaces as FfiException; on success the returned buffer is lifted into an
    // HttpResponse.
    @Throws(FfiException::class)
    override fun `request`(`method`: kotlin.String, `url`: kotlin.String, `body`: kotlin.ByteArray?, `headers`: Map<kotlin.String, kotlin.String>): HttpResponse =
        FfiConverterTypeHttpResponse.lift(callWithHandle {
            uniffiRustCallWithError(FfiException) { _status ->
            UniffiLib.uniffi_lanreza_ffi_fn_method_tor_request(
                    it,
                    FfiConverterString.lower(`method`),FfiConverterString.lower(`url`),FfiConverterOptionalByteArray.lower(`body`),FfiConverterMapStringString.lower(`headers`),_status)
        }
    })
    override fun `start`()
        = 
    callWithHandle {
        uniffiRustCall() { _status ->
    UniffiLib.uniffi_lanreza_ffi_fn_method_tor_start(it,  _status)
}
    }
    
    override fun `state`(): TorState =
        FfiConverterTypeTorState.lift(callWithHandle {
            uniffiRustCall() { _status ->
            UniffiLib.uniffi_lanreza_ffi_fn_method_tor_state(
                    it,
                    _status)
        }
    })
    
    
}
