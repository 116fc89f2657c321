package com.evrevo.backupstorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dispatchers.Default, the CPU-sized pool, runs definitionTask1_8_0; all six arguments pass
 * through unchanged.
 */
internal suspend fun EvreVoBackupStorageModule.scoreChunkOnDefault(nativeUri: String, fileName: String, chunkIndex: Int, chunkSizeBytes: Int, complexity: Int, scoreBoost: Int): String = withContext(
  Dispatchers.Default,
) {
  definitionTask1_8_0(nativeUri, fileName, chunkIndex, chunkSizeBytes, complexity, scoreBoost)
}
