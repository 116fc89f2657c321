package com.evrevo.backupstorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads text like readTextAsync but moves the readText call onto Dispatchers.IO.
 */
private suspend fun EvreVoBackupStorageModule.readTextInIo(fileUri: String): String {
  return withContext(Dispatchers.IO) {
    readText(fileUri)
  }
}
