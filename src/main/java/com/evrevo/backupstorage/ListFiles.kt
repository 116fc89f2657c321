package com.evrevo.backupstorage

/**
 * Suspending wrapper returning deleteFile's sibling listFiles result, one string map per entry.
 */
private suspend fun EvreVoBackupStorageModule.listFilesAsync(directoryUri: String): List<Map<String, String>> {
  return listFiles(directoryUri)
}
