package com.evrevo.backupstorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * createFile runs on Dispatchers.IO; all three arguments pass through unchanged, in
 * order.
 */
internal suspend fun EvreVoBackupStorageModule.resolveSubPathOnIo(nativeUri: String, subPath: String, filename: String): String = withContext(
  Dispatchers.IO,
) {
  createFile(nativeUri, subPath, filename)
}
