/*
 * Fills a shared reference with a launcher registered for BackupSaveContract, so later code can
 * start it.
 */
package com.evrevo.backupstorage

import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import kotlin.jvm.internal.Ref

internal suspend fun AppContextActivityResultCaller.registerSaveLauncher(
  saveLauncher: Ref.ObjectRef<AppContextActivityResultLauncher<String, String?>>
) {
  // The launcher takes a String input and yields a nullable String result; saveLauncher.element
  // stays unset until this runs.
  saveLauncher.element = registerForActivityResult(BackupSaveContract())
}
