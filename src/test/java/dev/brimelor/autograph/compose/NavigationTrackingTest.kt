/*
 * Checks that TrackScreenViews reports each named destination with the previous named one, skips
 * destinations whose name is null, uses the latest name lambda after recomposition, and stops once
 * the composition closes.
 */
package dev.brimelor.autograph.compose

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NavigationTrackingTest {
    private val nav = plainNavController("home", "list", "item", "end")

    @Test
    fun tracksNamedDestinationsWithThePreviousOneAndLatestNamesUntilItLeaves() {
        val tracker = Recorder()
        val mark = mutableStateOf("!")
        Headless {
            CompositionLocalProvider(LocalTracker provides tracker) {
                val m = mark.value
                // Naming "list" null means it is not reported and never becomes previous_screen;
                // other routes get the current mark.
                nav.TrackScreenViews { it.route?.takeIf { r -> r != "list" }?.plus(m) }
            }
        }.use {
            nav.navigate("list")
            nav.navigate("item")
            mark.value = "?"
            it.frame()
            nav.navigate("end")
        }
        nav.navigate("item")
        assertEquals(listOf("home! {}", """item! {"previous_screen":"home!"}""", """end? {"previous_screen":"item!"}"""), tracker.events)
    }
}
