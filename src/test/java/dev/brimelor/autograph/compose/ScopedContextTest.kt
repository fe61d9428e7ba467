/*
 * Tests AutographScope and MirrorAmbientFrame in a headless composition. The first test reads the
 * tracker the inner scope provides and checks how nested scope values and event properties merge,
 * before and after a scope value changes; the second checks that ScopeStack frames keep tree order
 * and parents, follow recomposition and are gone after close.
 */
package dev.brimelor.autograph.compose

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.brimelor.autograph.Tracker
import dev.brimelor.autograph.context.ScopeStack
import dev.brimelor.autograph.emptyJsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ScopedContextTest {
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun scopesMergeWithInnerThenEventKeysWinningAndFollowChanges() {
        val recorder = Recorder()
        var inner by mutableStateOf("3")
        lateinit var tracker: Tracker
        Headless {
            CompositionLocalProvider(LocalTracker provides recorder) {
                AutographScope(json("""{"a":1,"b":2}""")) {
                    AutographScope("b" to inner, "c" to "4") { tracker = LocalTracker.current }
                }
            }
        }.use {
            // Expect a from the outer scope, b "3" from the inner one over the outer 2, and the
            // event's c 5 over the inner "4".
            tracker.screen("s", json("""{"c":5}"""))
            inner = "6"
            // Once recomposed, the scope holds b "6", and an empty event keeps the inner c "4".
            it.frame()
            tracker.screen("s", emptyJsonObject)
        }
        assertEquals(listOf("""s {"a":1,"b":"3","c":5}""", """s {"a":1,"b":"6","c":"4"}"""), recorder.events)
    }

    @Test
    fun framesMirrorTheTreeFollowRecompositionAndLeave() {
        val stack = ScopeStack()
        var section by mutableStateOf("top")
        var middle by mutableStateOf(true)
        val outer = Headless {
            CompositionLocalProvider(LocalTracker provides Recorder(), LocalScopeStack provides stack) {
                MirrorAmbientFrame(stack, null, "home", section) {
                    AutographScope("k" to "1") {}
                    if (middle) MirrorAmbientFrame(stack) {}
                    AutographScope("k" to "3") {}
                }
            }
        }.use {
            val (outer, first, _, last) = stack.frames()
            assertEquals("[null, home, top, {\"k\":\"3\"}]", "${listOf(outer.parent, outer.screen, outer.section, last.scope)}")
            // Each of the three inner frames names the outer frame as its parent.
            assertEquals(List(3) { outer.handle }, stack.frames().drop(1).map { f -> f.parent })
            section = "end"
            middle = false
            it.frame()
            // The outer frame is updated in place and the middle frame is removed from between its
            // siblings.
            assertEquals(listOf(outer.copy(section = "end"), first, last), stack.frames())
            // Returned so the outer frame's handle is still at hand after close.
            outer
        }
        // A popped handle is not brought back.
        stack.update(outer.handle, emptyJsonObject, "s", null, null)
        assertEquals(emptyList<Any>(), stack.frames())
    }
}
