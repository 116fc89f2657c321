/*
 * Suspending wrapper for the CPU-bound Argon2id derivation: the caller's thread is freed while it
 * runs, and its result or any validation error it throws reaches the caller through withContext.
 */
package com.evrevo.backupstorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dispatchers.Default, the CPU-sized pool, runs deriveArgon2idKey; all six arguments pass
 * through unchanged.
 */
internal suspend fun EvreVoBackupStorageModule.deriveArgon2idKeyOnDefault(passphrase: String, saltBase64: String, memoryKiB: Int, iterations: Int, parallelism: Int, outputBytes: Int): String = withContext(
  Dispatchers.Default,
) {
  deriveArgon2idKey(passphrase, saltBase64, memoryKiB, iterations, parallelism, outputBytes)
}
