/*
 * Suspending wrapper that returns whatever deleteFile reports for the given URI.
 */
package com.evrevo.backupstorage

private suspend fun EvreVoBackupStorageModule.deleteFileAsync(fileUri: String): Boolean {
  return deleteFile(fileUri)
}
