package com.evrevo.backupstorage

/**
 * Suspending wrapper returning readText's string for the URI, on the caller's dispatcher.
 */
private suspend fun EvreVoBackupStorageModule.readTextAsync(fileUri: String): String {
  return readText(fileUri)
}
