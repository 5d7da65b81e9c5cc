package net.lanreza.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.lanreza_ffi.Client

/** Run a blocking Core build off the UI thread and hand back the built client. */
internal suspend fun Session.core(build: () -> Client): Client = withContext(Dispatchers.IO) { build() }
