/*
 * Stand-in for Expo's runtime (expo.modules.kotlin), which needs React Native's native runtime and can't
 * run here. It holds only what the EvreVo modules call, and the host's side of it: like Expo, it loads each
 * module with this context and builds its definition once, runs a call off the main thread and hands back
 * its result or its error, passes sent events on, hands a launched contract the activity result that the
 * host delivers, and lets the host fire the lifecycle events.
 */
package expo.modules.kotlin

import android.content.Context
import android.content.Intent
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class AppContext(val reactContext: Context?, private val onEvent: (name: String, body: Map<String, Any?>?) -> Unit) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val definitions = mutableMapOf<String, ModuleDefinitionData>()
  private val launches = LinkedBlockingQueue<Pair<Intent, CompletableDeferred<Pair<Int, Intent?>>>>()

  private val caller = object : AppContextActivityResultCaller {
    override fun <I, O> registerForActivityResult(contract: AppContextActivityResultContract<I, O>) =
      object : AppContextActivityResultLauncher<I, O> {
        override suspend fun launch(input: I): O {
          val result = CompletableDeferred<Pair<Int, Intent?>>()
          launches.put(contract.createIntent(checkNotNull(reactContext), input) to result)
          val (resultCode, data) = result.await()
          return contract.parseResult(input, resultCode, data)
        }
      }
  }

  /** Hands each module this context, builds its definition once and registers its activity contracts. */
  fun load(vararg modules: Module) = modules.forEach { module ->
    module.appContext = this
    val definition = module.definition()
    definition.registerContracts?.invoke(caller)
    definitions[definition.name] = definition
  }

  /**
   * Calls a module's function by name, off the main thread; the Deferred ends with its result (null for
   * Unit, as JavaScript gets it) or its error.
   */
  fun call(module: String, function: String, vararg args: Any?): Deferred<Any?> {
    val body = definitions.getValue(module).functions.getValue(function)
    return scope.async { body(args.toList()).takeUnless { it == Unit } }
  }

  internal fun sendEvent(name: String, body: Map<String, Any?>?) = onEvent(name, body)

  /** The host's side of a launched contract: waits for the intent, delivers its result and returns it. */
  fun deliverActivityResult(resultCode: Int, data: Intent?): Intent {
    val (intent, result) = checkNotNull(launches.poll(10, TimeUnit.SECONDS)) { "No activity was launched." }
    result.complete(resultCode to data)
    return intent
  }

  fun onActivityEntersBackground() = definitions.values.forEach { it.onActivityEntersBackground.forEach { it() } }
  fun onActivityDestroys() = definitions.values.forEach { it.onActivityDestroys.forEach { it() } }
  fun onDestroy() = definitions.values.forEach { it.onDestroy.forEach { it() } }
}
