package com.evrevo.backupstorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes text like writeTextAsync but moves the writeText call onto Dispatchers.IO, returning
 * nothing.
 */
private suspend fun EvreVoBackupStorageModule.writeTextInIo(fileUri: String, content: String) {
  withContext(Dispatchers.IO) {
    writeText(fileUri, content)
  }
}
