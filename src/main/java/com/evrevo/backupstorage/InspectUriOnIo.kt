/*
 * Gives a coroutine caller the text of a document URI, read through readText off its own
 * dispatcher.
 */
package com.evrevo.backupstorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * readText runs on Dispatchers.IO; any exception it throws reaches the caller.
 */
internal suspend fun EvreVoBackupStorageModule.inspectUriOnIo(nativeUri: String): String = withContext(
  Dispatchers.IO,
) {
  readText(nativeUri)
}
