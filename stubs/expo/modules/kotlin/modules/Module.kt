// Stand-in for Expo's module API (Expo can't be had here): a module, its definition builder and
// the definition the host reads.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.host.onEvent?.invoke(name, body)
  }
}

class ModuleDefinitionData(
    val name: String,
    val functions: Map<String, (Array<out Any?>) -> Any?>,
    val asyncFunctions: Map<String, (Promise) -> Unit>,
    val onCreate: (() -> Unit)?,
)

class ModuleDefinitionBuilder {
  private var name = ""
  @PublishedApi internal val functions = HashMap<String, (Array<out Any?>) -> Any?>()
  private val asyncFunctions = HashMap<String, (Promise) -> Unit>()
  private var onCreate: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  /** Every event goes to the host's listener, so the names are not kept. */
  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  /** The stand-in host is never torn down, so this body never runs. */
  fun OnDestroy(body: () -> Unit) {}

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
    // Casts the first argument with no conversion or count check, where Expo converts and
    // validates the arguments from JavaScript.
    functions[name] = { body(it[0] as P0) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    asyncFunctions[name] = body
  }

  fun build() = ModuleDefinitionData(name, functions, asyncFunctions, onCreate)
}

inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
