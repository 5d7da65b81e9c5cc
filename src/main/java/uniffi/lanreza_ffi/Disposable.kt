/*
 * Defines a destroy contract and a helper that releases several objects in one call, reaching one
 * level into collections.
 */
package uniffi.lanreza_ffi

import java.util.ArrayList

public interface Disposable {
    public fun destroy()
    public companion object {
        // Destroys each argument, and the disposable elements of lists, maps and other iterables
        public fun destroy(vararg args: Any?) {
            for (arg in args) {
                // ArrayList is matched before the general Iterable branch and is walked by index.
                // Maps destroy only their values, not their keys, and arguments of any other type,
                // including null, are skipped.
                when (arg) {
                    is Disposable -> arg.destroy()
                    is ArrayList<*> -> {
                        for (idx in arg.indices) {
                            val element = arg[idx]
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Map<*, *> -> {
                        for (element in arg.values) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Iterable<*> -> {
                        // Nested collections are not walked: an element that is itself a list is
                        // not Disposable, so it is skipped.
                        for (element in arg) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                }
            }
        }
    }
}
