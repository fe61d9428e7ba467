package dev.brimelor.autograph.context

import kotlinx.serialization.json.JsonObject

/** Identifies one frame pushed on a [ScopeStack]. */
class ScopeHandle internal constructor()

/** One frame of a [ScopeStack], as [ScopeStack.frames] reports it. */
data class ScopeFrame(
    val handle: ScopeHandle,
    val scope: JsonObject?,
    val screen: String?,
    val section: String?,
    val parent: ScopeHandle?,
)

/** Frames in push order, kept in sync with the Compose tree by `MirrorAmbientFrame`. */
class ScopeStack {
    private val entries = mutableListOf<ScopeFrame>()

    /** Adds an empty frame and returns its handle. */
    fun push(): ScopeHandle = ScopeHandle().also { entries += ScopeFrame(it, null, null, null, null) }

    /** Replaces the values of [handle]'s frame; a handle no longer on the stack is ignored. */
    fun update(handle: ScopeHandle, scope: JsonObject?, screen: String?, section: String?, parent: ScopeHandle?) {
        val i = entries.indexOfFirst { it.handle === handle }
        if (i >= 0) entries[i] = ScopeFrame(handle, scope, screen, section, parent)
    }

    /** Removes [handle]'s frame wherever it stands, as siblings leave in any order. */
    fun pop(handle: ScopeHandle) {
        entries.removeAll { it.handle === handle }
    }

    /** A copy of the frames, outermost first. */
    fun frames(): List<ScopeFrame> = entries.toList()
}
