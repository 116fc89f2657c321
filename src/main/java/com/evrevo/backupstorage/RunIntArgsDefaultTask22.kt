package com.evrevo.backupstorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dispatchers.Default, the CPU-sized pool, runs deriveArgon2idKey; all six arguments pass
 * through unchanged.
 */
internal suspend fun EvreVoBackupStorageModule.scoreChunkOnDefault(nativeUri: String, fileName: String, chunkIndex: Int, chunkSizeBytes: Int, complexity: Int, scoreBoost: Int): String = withContext(
  Dispatchers.Default,
) {
  deriveArgon2idKey(nativeUri, fileName, chunkIndex, chunkSizeBytes, complexity, scoreBoost)
}
