package dev.brimelor.autograph.compose

import androidx.compose.runtime.CompositionLocalProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NavigationTrackingTest {
    private val nav = plainNavController("home", "list", "item", "end")

    @Test
    fun tracksNamedDestinationsWithThePreviousOneUntilItLeaves() {
        val tracker = Recorder()
        Headless {
            CompositionLocalProvider(LocalTracker provides tracker) {
                nav.TrackScreenViews { it.route?.takeIf { r -> r != "list" }?.uppercase() }
            }
        }.use {
            nav.navigate("list")
            nav.navigate("item")
        }
        nav.navigate("end")
        assertEquals(listOf("HOME {}", """ITEM {"previous_screen":"HOME"}"""), tracker.events)
    }

    @Test
    fun withoutATrackerItFails() {
        val e = assertThrows<IllegalStateException> { Headless { nav.TrackScreenViews() } }
        assertEquals("No Tracker provided: provide one through LocalTracker", e.message)
    }
}
