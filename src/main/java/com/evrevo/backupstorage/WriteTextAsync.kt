package com.evrevo.backupstorage

/**
 * Suspending wrapper forwarding URI and content to writeText on the caller's dispatcher.
 */
private suspend fun EvreVoBackupStorageModule.writeTextAsync(
  fileUri: String,
  content: String
) {
  writeText(fileUri, content)
}
