/*
 * Checks EvreVoBackupStorage against a documents provider over a real folder on disk, so each
 * call's effect is checked both through the module and through the files themselves. Document URIs
 * are built from the tree URI in the same form the module returns them, so tests compare strings
 * directly. The picker tests start the call, deliver an activity result, then await it.
 */
package com.evrevo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupStorageTest {
  private val host = Host()
  private val documents = host.documentsFolder("Backups")
  private val folder = documents.first
  private val tree = documents.second

  private fun call(function: String, vararg args: Any?) = host.call("EvreVoBackupStorage", function, *args)

  /**
   * Every document lives under the Backups tree, so a name maps to a tree-based document URI with
   * the Backups/ prefix.
   */
  private fun document(name: String) = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree), "Backups/$name").toString()

  @Test fun pickSaveFileGivesTheChosenFileOrNull() {
    val picked = host.start("EvreVoBackupStorage", "pickSaveFile", "backup.il")
    // Delivering the result also returns the intent the module launched, which is checked for its
    // action and suggested title.
    val picker = host.expo.deliverActivityResult(Activity.RESULT_OK, Intent().setData(Uri.parse(document("backup.il"))))
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
    assertEquals("backup.il", picker.getStringExtra(Intent.EXTRA_TITLE))
    assertEquals(document("backup.il"), host.await(picked))

    val cancelled = host.start("EvreVoBackupStorage", "pickSaveFile", "backup.il")
    // A cancelled picker gives null, not an error.
    host.expo.deliverActivityResult(Activity.RESULT_CANCELED, null)
    assertNull(host.await(cancelled))
  }

  @Test fun listFilesGivesTheDirectChildren() {
    File(folder, "old.il").writeText("{}")
    File(folder, "Nested").mkdir()
    File(folder, "Nested/inner.il").writeText("{}")
    // Only the folder's direct children appear: Nested is listed as an entry, but inner.il inside
    // it is not.
    assertEquals(
      listOf(mapOf("uri" to document("Nested"), "name" to "Nested"), mapOf("uri" to document("old.il"), "name" to "old.il")),
      call("listFiles", tree),
    )
  }

  @Test fun createFileCreatesItInTheFolder() {
    assertEquals(document("new.il"), call("createFile", tree, "new.il", "application/octet-stream"))
    assertEquals(listOf("new.il"), folder.list()!!.toList())
  }

  @Test fun writeTextThenReadTextGivesItBack() {
    call("writeText", call("createFile", tree, "backup.il", "application/octet-stream"), "{\"v\":1}")
    assertEquals("{\"v\":1}", File(folder, "backup.il").readText())
    assertEquals("{\"v\":1}", call("readText", document("backup.il")))
  }

  @Test fun deleteFileRemovesIt() {
    File(folder, "backup.il").writeText("{}")
    assertEquals(true, call("deleteFile", document("backup.il")))
    assertFalse(File(folder, "backup.il").exists())
  }

  @Test fun folderCallsRefuseWhatIsNotADocumentFolder() {
    val message = "The selected location is not an Android document folder."
    // A plain file URI and a single-document URI without a tree are both refused with the same
    // message, by listFiles and createFile alike.
    for (notAFolder in listOf(folder.toURI().toString(), DocumentsContract.buildDocumentUri(Host.DOCUMENTS, "Backups").toString())) {
      assertEquals(message, host.error("EvreVoBackupStorage", "listFiles", notAFolder))
      assertEquals(message, host.error("EvreVoBackupStorage", "createFile", notAFolder, "new.il", "application/octet-stream"))
    }
  }

  /**
   * argon2's -m takes a power of two, so 15 means 2^15 = 32768 KiB, and -t 2 -p 1 -l 32 match the
   * other three numeric arguments.
   */
  @Test fun deriveArgon2idKeyMatchesAnotherImplementation() {
    // From Debian's argon2: echo -n "correct horse battery staple" | argon2 evrevo-salt-0001 -id -t 2 -m 15 -p 1 -l 32 -r
    assertEquals(
      "1LAthYuQJpF58zc6MEKVXUHWubUzmyXkgovesaa+JsA=",
      call("deriveArgon2idKey", "correct horse battery staple", "ZXZyZXZvLXNhbHQtMDAwMQ==", 32768, 2, 1, 32),
    )
  }

  @Test fun deriveArgon2idKeyRefusesOutOfRangeParameters() {
    fun refusal(salt: String, memory: Int, iterations: Int, parallelism: Int, length: Int) =
      host.error("EvreVoBackupStorage", "deriveArgon2idKey", "passphrase", salt, memory, iterations, parallelism, length)
    val salt = "ZXZyZXZvLXNhbHQtMDAwMQ=="
    // Each refusal changes one value from the accepted set 32768, 2, 1, 32; 32767 and 262145 sit
    // just outside the accepted memory range.
    assertEquals("The recovery-password salt is invalid.", refusal("c2hvcnQ=", 32768, 2, 1, 32))
    assertEquals("The recovery-password memory cost is invalid.", refusal(salt, 32767, 2, 1, 32))
    assertEquals("The recovery-password memory cost is invalid.", refusal(salt, 262145, 2, 1, 32))
    assertEquals("The recovery-password iteration count is invalid.", refusal(salt, 32768, 11, 1, 32))
    assertEquals("The recovery-password parallelism is invalid.", refusal(salt, 32768, 2, 5, 32))
    assertEquals("The recovery-password key length is invalid.", refusal(salt, 32768, 2, 1, 15))
    // A salt that is not base-64 fails in the decoder, and the decoder's own message comes back
    // rather than the module's salt message.
    assertEquals("bad base-64", refusal("not base64!", 32768, 2, 1, 32))
  }
}
