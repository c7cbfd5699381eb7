// Stand-in for Expo's module runtime, which needs a JS engine and can't load on the JVM. A module
// builds a ModuleDefinitionBuilder; the host calls its functions by name with JS values, fires its
// lifecycle events and listens for the events that the module sends.
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext
    internal var listener: (String, Map<String, Any?>) -> Unit = { _, _ -> }

    abstract fun definition(): ModuleDefinitionBuilder

    fun sendEvent(name: String, body: Map<String, Any?>) = listener(name, body)
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
    ModuleDefinitionBuilder(this).apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder(private val module: Module) {
    var name = ""
        private set
    private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
    private val lifecycle = mutableMapOf<String, (Intent?) -> Unit>()

    /** Calls the JS function [name]; a missing function or a wrong argument throws, as in JS. */
    fun call(name: String, vararg args: Any?): Any? =
        (functions[name] ?: throw NoSuchMethodException(name))(args.toList())

    /** Fires a lifecycle event: create, destroy, foreground or newIntent. */
    fun fire(event: String, intent: Intent? = null) = lifecycle[event]?.invoke(intent)

    fun onEvent(listener: (String, Map<String, Any?>) -> Unit) { module.listener = listener }

    fun Name(name: String) { this.name = name }
    // Expo declares these names to JS; here sendEvent hands any name to the host.
    fun Events(vararg names: String) {}
    fun OnCreate(body: () -> Unit) { lifecycle["create"] = { body() } }
    fun OnDestroy(body: () -> Unit) { lifecycle["destroy"] = { body() } }
    fun OnActivityEntersForeground(body: () -> Unit) { lifecycle["foreground"] = { body() } }
    fun OnNewIntent(body: (Intent) -> Unit) { lifecycle["newIntent"] = { body(it!!) } }

    fun <R> Function(name: String, body: () -> R) { functions[name] = { body() } }
    fun <R, P0> ModuleDefinitionBuilder.Function(name: String, body: (P0) -> R) {
        functions[name] = { body(it[0] as P0) }
    }
    fun <R, P0, P1> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1) -> R) {
        functions[name] = { body(it[0] as P0, it[1] as P1) }
    }
    fun <R, P0, P1, P2> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1, P2) -> R) {
        functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2) }
    }
}
