/*
 * Suspending wrapper that returns readText's result for a URI string; readText's own errors
 * surface at the caller.
 */
package com.evrevo.backupstorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves readText onto Dispatchers.IO; the caller suspends until it returns.
 */
internal suspend fun EvreVoBackupStorageModule.readUriOnIo(nativeUri: String): String = withContext(
  Dispatchers.IO,
) {
  readText(nativeUri)
}
