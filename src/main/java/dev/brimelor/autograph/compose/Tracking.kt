package dev.brimelor.autograph.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import dev.brimelor.autograph.Tracker
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Composition local through which the app provides its [Tracker]; there is no default. */
val LocalTracker: ProvidableCompositionLocal<Tracker> =
    staticCompositionLocalOf { error("No Tracker provided: provide one through LocalTracker") }

/** Hands events to [delegate] with their properties merged over [scope]. */
internal class ScopedTracker(val delegate: Tracker, val scope: JsonObject) : Tracker {
    override fun screen(name: String, properties: JsonObject) =
        delegate.screen(name, mergeScope(scope, properties))
}

/** The screens one [TrackScreenViews] has seen. */
internal class ScreenHistory {
    private var latest: String? = null

    /** Keeps [name] as the latest screen; returns the one before it, null the first time. */
    fun record(name: String): String? = latest.also { latest = name }
}

/** Remembered, so the history outlives a re-registered listener. */
@Composable
internal fun currentScreenHistory(): ScreenHistory = remember { ScreenHistory() }

/** This object, or a copy with `previous_screen` when [previous] is not null. */
internal fun JsonObject.withPreviousScreen(previous: String?): JsonObject =
    if (previous == null) this else JsonObject(this + ("previous_screen" to JsonPrimitive(previous)))
