/*
 * Sends a screen event to the composition's tracker whenever this controller changes destination,
 * naming it with the given lambda and attaching the value returned when the name is recorded in
 * the screen history.
 */
package dev.brimelor.autograph.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import dev.brimelor.autograph.Tracker
import dev.brimelor.autograph.emptyJsonObject

/** Auto-`screen` from a Navigation Compose `NavController`. */
@Composable
public fun NavController.TrackScreenViews(
    screenName: (NavDestination) -> String? = { it.route },
) {
    val tracker: Tracker = LocalTracker.current
    val history = currentScreenHistory()
    // Lets the listener call the newest lambda without restarting the effect.
    val currentScreenName = rememberUpdatedState(screenName)
    val navController = this
    DisposableEffect(navController, tracker, history) {
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            val name = currentScreenName.value(destination) ?: return@OnDestinationChangedListener
            val previous = history.record(name)
            tracker.screen(name, emptyJsonObject.withPreviousScreen(previous))
        }
        navController.addOnDestinationChangedListener(listener)
        // Removing the listener keeps it from outliving the effect.
        onDispose {
            navController.removeOnDestinationChangedListener(listener)
        }
    }
}
