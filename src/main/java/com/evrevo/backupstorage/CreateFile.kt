/*
 * Suspending wrapper that hands its three strings unchanged to createFile and returns that call's
 * result.
 */
package com.evrevo.backupstorage

private suspend fun EvreVoBackupStorageModule.createFileAsync(
  directoryUri: String,
  fileName: String,
  mimeType: String
): String {
  return createFile(directoryUri, fileName, mimeType)
}
