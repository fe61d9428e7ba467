package dev.brimelor.autograph.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import dev.brimelor.autograph.context.ScopeHandle
import dev.brimelor.autograph.context.ScopeStack
import dev.brimelor.autograph.emptyJsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Provides scoped event properties to the tracker within this composable's subtree,
 * using a map of string key-value pairs.
 *
 * Convenience overload — values are encoded as [kotlinx.serialization.json.JsonPrimitive]
 * strings. Use the [JsonObject] overload directly when you need numeric, boolean, or
 * nested JSON values in scoped properties.
 *
 * Also mirrors the scope as a frame on the [ScopeStack] from [LocalScopeStack]; after
 * every composition the held frame is kept in sync with the latest [properties].
 *
 * @param properties String-valued property map to merge into every event in the subtree.
 * @param content Composable content rendered inside the scope.
 */
@Composable
fun AutographScope(
    vararg properties: Pair<String, String>,
    content: @Composable () -> Unit,
) {
    // On duplicate keys the last pair wins.
    val json = JsonObject(properties.associate { (k, v) -> k to JsonPrimitive(v) })
    AutographScope(json, content)
}

/**
 * JSON-valued overload — accepts a caller-built [JsonObject] for scoped properties that
 * may contain numeric, boolean, or nested values in addition to strings.
 */
@Composable
fun AutographScope(
    properties: JsonObject,
    content: @Composable () -> Unit,
) {
    val parentTracker = LocalTracker.current
    // Rebuilt only when the parent tracker or properties change.
    val scopedTracker = remember(parentTracker, properties) {
        if (parentTracker is ScopedTracker) {
            // Nested scopes stay one level deep: the new tracker wraps the outer delegate with
            // merged properties, and inner keys win, e.g. outer {a:1,b:2} plus inner {b:3} gives
            // {a:1,b:3}.
            ScopedTracker(parentTracker.delegate, JsonObject(parentTracker.scope + properties))
        } else {
            ScopedTracker(parentTracker, properties)
        }
    }
    MirrorAmbientFrame(LocalScopeStack.current, properties) {
        CompositionLocalProvider(LocalTracker provides scopedTracker, content)
    }
}

/**
 * Composition local that holds the enclosing frame's handle holder. Nested frames read
 * it to pass the enclosing handle as their parent when updating the stack.
 */
val LocalScopeParent: ProvidableCompositionLocal<Array<ScopeHandle?>?> =
    staticCompositionLocalOf { null }

/**
 * Fallback [ScopeStack] instance backing [LocalScopeStack]'s default. Module-static so the
 * default factory can return a stable reference without an allocation per lookup.
 */
private val FallbackScopeStack: ScopeStack = ScopeStack()

/**
 * Composition local for the [ScopeStack] backing [AutographScope] and [MirrorAmbientFrame].
 *
 * Default is a module-wide shared stack.
 */
val LocalScopeStack: ProvidableCompositionLocal<ScopeStack> =
    staticCompositionLocalOf { FallbackScopeStack }

/**
 * Low-level mirror for a [ScopeStack]. Lifted out of [AutographScope] so that callers
 * outside the AutographScope's `LocalTracker` plumbing can also keep the stack in sync
 * as the Compose tree changes.
 *
 * Pushes a [dev.brimelor.autograph.context.ScopeHandle] onto [stack] when entering the
 * composition and, after every composition, updates the held frame with [scope],
 * [screen], [section] and the enclosing frame's handle as its parent, so stacked mirror
 * frames form a parent chain that mirrors the Compose tree.
 *
 * It is also useful for advanced integrations that want to seed an ambient stack
 * without an explicit AutographScope wrapper.
 */
@Composable
fun MirrorAmbientFrame(
    stack: ScopeStack,
    scope: JsonObject? = emptyJsonObject,
    screen: String? = null,
    section: String? = null,
    content: @Composable () -> Unit,
) {
    // One-slot array so nested frames get a stable reference through LocalScopeParent while the
    // handle itself is filled in later by the effect; a new stack gets a fresh holder.
    val handleHolder = remember(stack) { arrayOfNulls<ScopeHandle>(1) }
    val parentLocal = LocalScopeParent.current
    DisposableEffect(stack) {
        val handle = stack.push()
        handleHolder[0] = handle
        onDispose {
            // Cleared before popping so later updates and child frames stop reading a popped
            // handle as their parent.
            handleHolder[0] = null
            stack.pop(handle)
        }
    }
    // Runs after every successful composition, so the frame tracks the latest arguments; it is
    // skipped while no handle is held.
    SideEffect {
        val handle = handleHolder[0]
        if (handle != null) {
            // At the outermost frame there is no holder, so the parent passed is null.
            stack.update(handle, scope, screen, section, parentLocal?.get(0))
        }
    }
    CompositionLocalProvider(LocalScopeParent provides handleHolder, content)
}

/**
 * An empty scope returns properties unchanged; otherwise properties override scope keys.
 */
fun mergeScope(scope: JsonObject, properties: JsonObject): JsonObject =
    if (scope.isEmpty()) properties else JsonObject(scope + properties)
