/*
 * Hosts composables in tests without any UI: a Recomposer drives a Composition whose applier
 * ignores every node operation, and frame() pushes pending state changes through a frame clock so
 * recomposition happens on demand. plainNavController builds a NavController over destinations
 * that do nothing, and Recorder collects screen events as strings for assertions. A Headless must
 * be closed so the composition leaves and the recomposer's job stops.
 */
package dev.brimelor.autograph.compose

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavDestinationBuilder
import androidx.navigation.Navigator
import androidx.navigation.createGraph
import dev.brimelor.autograph.Tracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Hosts [content] headless, as an app would: a Recomposer over an applier of no nodes. */
class Headless(content: @Composable () -> Unit) : AutoCloseable {
    private val clock = BroadcastFrameClock()
    private val job = Job()
    private val recomposer = Recomposer(job)
    private val composition = Composition(object : AbstractApplier<Unit>(Unit) {
        override fun insertTopDown(index: Int, instance: Unit) {}
        override fun insertBottomUp(index: Int, instance: Unit) {}
        override fun remove(index: Int, count: Int) {}
        override fun move(from: Int, to: Int, count: Int) {}
        override fun onClear() {}
    }, recomposer)

    init {
        // The unconfined dispatcher starts the recompose loop on the calling thread at once, so it
        // is already running when setContent composes.
        CoroutineScope(clock + job + Dispatchers.Unconfined).launch { recomposer.runRecomposeAndApplyChanges() }
        composition.setContent(content)
    }

    /** Recomposes what changed state invalidated. */
    fun frame() {
        // State written outside composition reaches the recomposer only once applied; the frame
        // then lets it recompose.
        Snapshot.sendApplyNotifications()
        clock.sendFrame(0)
    }

    override fun close() {
        // Disposing first lets the content leave while the recomposer still runs.
        composition.dispose()
        job.cancel()
    }
}

/** A [NavController] over plain destinations named by [routes], starting at the first. */
fun plainNavController(vararg routes: String) = NavController().apply {
    val plain = object : Navigator<NavDestination>("plain") {
        override fun createDestination() = NavDestination(this)
    }
    navigatorProvider.addNavigator(plain)
    // The first route is the start destination, so at least one route is required.
    graph = createGraph(routes[0]) { routes.forEach { destination(NavDestinationBuilder(plain, it)) } }
}

/** Keeps each event as "name {properties}". */
class Recorder : Tracker {
    val events = mutableListOf<String>()
    override fun screen(name: String, properties: JsonObject) {
        events += "$name $properties"
    }
}
