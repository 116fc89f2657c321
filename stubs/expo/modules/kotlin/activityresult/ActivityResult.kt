/*
 * Stand-in for Expo's activity-result contracts (see AppContext): a contract that builds the intent and
 * reads the result, the caller that registers it, and the launcher that starts it.
 */
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent

interface AppContextActivityResultContract<I, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

interface AppContextActivityResultCaller {
  fun <I, O> registerForActivityResult(contract: AppContextActivityResultContract<I, O>): AppContextActivityResultLauncher<I, O>
}

interface AppContextActivityResultLauncher<I, O> {
  suspend fun launch(input: I): O
}
