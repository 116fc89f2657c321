package com.evrevo.backupstorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * definitionTask1_4_0 runs on Dispatchers.IO; all three arguments pass through unchanged, in
 * order.
 */
internal suspend fun EvreVoBackupStorageModule.resolveSubPathOnIo(nativeUri: String, subPath: String, filename: String): String = withContext(
  Dispatchers.IO,
) {
  definitionTask1_4_0(nativeUri, subPath, filename)
}
