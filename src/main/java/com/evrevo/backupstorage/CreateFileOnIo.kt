/*
 * Suspending wrapper for createFile that keeps the blocking document creation off the caller's
 * dispatcher and returns createFile's string result.
 */
package com.evrevo.backupstorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * createFile runs on Dispatchers.IO; all three arguments pass through unchanged, in
 * order.
 */
internal suspend fun EvreVoBackupStorageModule.createFileOnIo(directory: String, fileName: String, mimeType: String): String = withContext(
  Dispatchers.IO,
) {
  createFile(directory, fileName, mimeType)
}
