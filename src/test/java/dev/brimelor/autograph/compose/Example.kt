/*
 * Sets up the library as an app would, with a printing tracker, nested scopes around
 * TrackScreenViews and two navigations, then prints the mirrored frames while the composition is
 * live and again after it closes.
 */
package dev.brimelor.autograph.compose

import androidx.compose.runtime.CompositionLocalProvider
import dev.brimelor.autograph.Tracker
import dev.brimelor.autograph.context.ScopeStack
import kotlinx.serialization.json.JsonObject

/** Runs the library as an app would: a printing tracker, scopes, navigation and the mirrored stack. */
fun main() {
    val tracker = object : Tracker {
        override fun screen(name: String, properties: JsonObject) = println("screen $name $properties")
    }
    val stack = ScopeStack()
    val nav = plainNavController("home", "list", "item")
    // Pairs each frame's scope with its parent's index in the list; indexOfFirst gives -1 for a
    // null parent.
    fun printFrames() = stack.frames().let { f -> println(f.map { it.scope to f.indexOfFirst { p -> p.handle == it.parent } }) }
    Headless {
        CompositionLocalProvider(LocalTracker provides tracker, LocalScopeStack provides stack) {
            AutographScope("app" to "example") {
                AutographScope("section" to "catalog") { nav.TrackScreenViews() }
            }
        }
    }.use {
        nav.navigate("list")
        nav.navigate("item")
        printFrames()
    }
    printFrames()
}
