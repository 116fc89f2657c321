/*
 * Exposes Android Storage Access Framework file operations and an Argon2id key derivation to
 * JavaScript as an Expo module. `pickSaveFile` opens the system "create document" screen through
 * an activity contract and resolves with the chosen document URI, or null. `listFiles` and
 * `createFile` work inside a folder tree URI and return document URIs built under that tree.
 * `writeText`, `readText` and `deleteFile` take such document URIs and act on them through the
 * app's ContentResolver.
 */
package com.evrevo.backupstorage

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

class EvreVoBackupStorageModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("EvreVoBackupStorage")

    // Registered during module definition so the launcher can reattach after the Activity is recreated.
    var activityResult: AppContextActivityResultLauncher<String, String?>? = null
    // The launcher is assigned only inside this block, so `pickSaveFile` raises an error if it is
    // called while the variable is still null.
    RegisterActivityContracts {
      activityResult =
        registerForActivityResult(BackupSaveContract())
    }

    // Resolves with the URI string that `parseResult` gives, which is null when the user cancels.
    AsyncFunction("pickSaveFile") Coroutine { fileName: String ->
      val launcher = activityResult ?: error("EvreVo lost access to Android save-file actions.")
      launcher.launch(fileName)
    }

    AsyncFunction("listFiles") Coroutine { value: String ->
      listFiles(value)
    }

    AsyncFunction("createFile") Coroutine { directory: String, fileName: String, mimeType: String ->
      createFile(directory, fileName, mimeType)
    }

    AsyncFunction("writeText") Coroutine { value: String, content: String ->
      writeText(value, content)
    }

    AsyncFunction("readText") Coroutine { value: String ->
      readText(value)
    }

    AsyncFunction("deleteFile") Coroutine { value: String ->
      deleteFile(value)
    }

    AsyncFunction("deriveArgon2idKey") Coroutine {
      passphrase: String,
      saltBase64: String,
      memoryKiB: Int,
      iterations: Int,
      parallelism: Int,
      outputBytes: Int,
      ->
      deriveArgon2idKey(passphrase, saltBase64, memoryKiB, iterations, parallelism, outputBytes)
    }
  }

  /**
   * Every storage call gets its resolver here, so each of them throws when the React context is
   * gone.
   */
  private fun resolver(): ContentResolver = appContext.reactContext?.contentResolver ?: error("EvreVo lost access to Android storage.")

  private fun treeUri(value: String): Uri {
    val uri = Uri.parse(value)
    // Only content-scheme tree URIs pass; a single document URI or a file path throws
    // IllegalArgumentException before any provider call.
    require(uri.scheme == "content" && DocumentsContract.isTreeUri(uri)) { "The selected location is not an Android document folder." }
    return uri
  }

  fun listFiles(value: String): List<Map<String, String>> {
    val tree = treeUri(value)
    // Lists only the direct children of the tree's root document, not the contents of nested
    // folders.
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
    val projection = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME)
    val files = mutableListOf<Map<String, String>>()
    resolver().query(children, projection, null, null, null).use { cursor ->
      checkNotNull(cursor) { "Android did not return the selected folder contents." }
      val idColumn = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
      val nameColumn = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
      while (cursor.moveToNext()) {
        // Each child URI is built under the same tree, so the returned URIs stay within the folder
        // that was picked.
        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(idColumn))
        files.add(
          mapOf(
            "uri" to uri.toString(),
            "name" to (cursor.getString(nameColumn) ?: "EvreVo backup.il"),
          ),
        )
      }
    }
    return files
  }

  fun createFile(directory: String, fileName: String, mimeType: String): String {
    val tree = treeUri(directory)
    // `createDocument` needs a parent document URI, so the tree's root document id is turned into
    // one first.
    val folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
    val created = DocumentsContract.createDocument(resolver(), folder, mimeType, fileName)
    return checkNotNull(created) { "Android did not create the backup file." }.toString()
  }

  fun writeText(value: String, content: String) {
    // The elvis operator fires only when no stream opens, because `use` returns Unit; `use` also
    // closes the writer, which flushes the buffered text.
    resolver().openOutputStream(Uri.parse(value), "w")?.bufferedWriter()?.use { writer ->
      writer.write(content)
    } ?: error("Android did not open the backup file for writing.")
  }

  fun readText(value: String): String =
    resolver().openInputStream(Uri.parse(value))?.bufferedReader()?.use { reader ->
      reader.readText()
    } ?: error("Android did not open the backup file for verification.")

  /**
   * The provider's boolean is passed straight back, so a false result does not become an error.
   */
  fun deleteFile(value: String): Boolean =
    DocumentsContract.deleteDocument(resolver(), Uri.parse(value))

  fun deriveArgon2idKey(
    passphrase: String,
    saltBase64: String,
    memoryKiB: Int,
    iterations: Int,
    parallelism: Int,
    outputBytes: Int,
  ): String {
    val salt = Base64.decode(saltBase64, Base64.NO_WRAP)
    // The bounds are inclusive; for example, memoryKiB 65536 passes, while 16384 or 300000 throws
    // IllegalArgumentException before any hashing starts.
    require(salt.size in 8..1024) { "The recovery-password salt is invalid." }
    require(memoryKiB in 32768..262144) { "The recovery-password memory cost is invalid." }
    require(iterations in 2..10) { "The recovery-password iteration count is invalid." }
    require(parallelism in 1..4) { "The recovery-password parallelism is invalid." }
    require(outputBytes in 16..64) { "The recovery-password key length is invalid." }
    // A char array copy lets the `finally` block zero the passphrase characters; the String passed
    // in is not changed.
    val password = passphrase.toCharArray()
    val parameters = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
      .withVersion(Argon2Parameters.ARGON2_VERSION_13)
      .withSalt(salt)
      .withMemoryAsKB(memoryKiB)
      .withIterations(iterations)
      .withParallelism(parallelism)
      .build()
    val generator = Argon2BytesGenerator()
    val output = ByteArray(outputBytes)
    // `finally` runs even if `init` or `generateBytes` throws, so the copy is wiped on failure
    // too.
    return try {
      generator.init(parameters)
      generator.generateBytes(password, output)
      Base64.encodeToString(output, Base64.NO_WRAP)
    } finally {
      // Wipe the passphrase copy from memory.
      password.fill('\u0000')
    }
  }
}

/**
 * Maps a suggested file name to a create-document Intent and maps the result back to a URI string.
 */
class BackupSaveContract : AppContextActivityResultContract<String, String?> {
  override fun createIntent(context: Context, input: String): Intent =
    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      // A wildcard type puts no limit on the file type, and the input name is offered as the
      // default title.
      type = "*/*"
      putExtra(Intent.EXTRA_TITLE, input)
    }

  /**
   * A cancelled request, or an Intent without data, gives null.
   */
  override fun parseResult(input: String, resultCode: Int, intent: Intent?): String? =
    if (resultCode == Activity.RESULT_OK) intent?.data?.toString() else null
}
