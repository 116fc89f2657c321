package com.evrevo.backupstorage

/**
 * Suspending wrapper passing the passphrase, salt and Argon2id cost settings, in the same order,
 * to deriveArgon2idKey and returning its string.
 */
private suspend fun EvreVoBackupStorageModule.deriveArgon2idKeyAsync(
  passphrase: String,
  saltBase64: String,
  memoryKiB: Int,
  iterations: Int,
  parallelism: Int,
  outputBytes: Int
): String {
  return deriveArgon2idKey(
    passphrase,
    saltBase64,
    memoryKiB,
    iterations,
    parallelism,
    outputBytes
  )
}
