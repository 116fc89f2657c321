/*
 * Suspends until the launcher returns a result for the given file name; a null launcher throws
 * UninitializedPropertyAccessException instead of launching.
 */
package com.evrevo.backupstorage

import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher

internal suspend inline fun <O> launchSaveLauncher(
  saveLauncher: AppContextActivityResultLauncher<String, O>?,
  fileName: String,
): O = (saveLauncher ?: throw UninitializedPropertyAccessException("lateinit property saveLauncher has not been initialized")).launch(fileName)
