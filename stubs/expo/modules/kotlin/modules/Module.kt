/*
 * Stand-in for Expo's Module and ModuleDefinition (see AppContext): the members that the EvreVo modules
 * call, with the argument counts that they use.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.sendEvent(name, body)
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionData {
  var name = ""
  val functions = mutableMapOf<String, suspend (List<Any?>) -> Any?>()
  var registerContracts: (AppContextActivityResultCaller.() -> Unit)? = null
  val onActivityEntersBackground = mutableListOf<() -> Unit>()
  val onActivityDestroys = mutableListOf<() -> Unit>()
  val onDestroy = mutableListOf<() -> Unit>()

  fun Name(name: String) { this.name = name }

  // Expo uses the declared names to tell JavaScript which events the module sends.
  fun Events(vararg names: String) = Unit

  fun AsyncFunction(name: String, body: () -> Any?) { functions[name] = { body() } }
  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) { functions[name] = { body(it[0] as P0) } }
  fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) { functions[name] = { body(it[0] as P0, it[1] as P1) } }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name)

  inner class AsyncFunctionBuilder(private val name: String) {
    infix fun Coroutine(body: suspend () -> Any?) { functions[name] = { body() } }
    infix fun <R, P0> Coroutine(body: suspend (P0) -> R) { functions[name] = { body(it[0] as P0) } }
    infix fun <R, P0, P1> Coroutine(body: suspend (P0, P1) -> R) { functions[name] = { body(it[0] as P0, it[1] as P1) } }
    infix fun <R, P0, P1, P2> Coroutine(body: suspend (P0, P1, P2) -> R) {
      functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2) }
    }
    infix fun <R, P0, P1, P2, P3> Coroutine(body: suspend (P0, P1, P2, P3) -> R) {
      functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
    }
    infix fun <R, P0, P1, P2, P3, P4> Coroutine(body: suspend (P0, P1, P2, P3, P4) -> R) {
      functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }
    }
    infix fun <R, P0, P1, P2, P3, P4, P5> Coroutine(body: suspend (P0, P1, P2, P3, P4, P5) -> R) {
      functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }
    }
  }

  fun RegisterActivityContracts(body: AppContextActivityResultCaller.() -> Unit) { registerContracts = body }
  fun OnActivityEntersBackground(body: () -> Unit) { onActivityEntersBackground += body }
  fun OnActivityDestroys(body: () -> Unit) { onActivityDestroys += body }
  fun OnDestroy(body: () -> Unit) { onDestroy += body }
}
