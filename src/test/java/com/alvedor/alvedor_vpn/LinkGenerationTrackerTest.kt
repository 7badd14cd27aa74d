package com.alvedor.alvedor_vpn

import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkGenerationTrackerTest {

    @Test
    fun trackerRules() {
        val counter = AtomicInteger(0)
        val tracker = LinkGenerationTracker(counter)

        // A then A advances once; A then B advances again.
        assertTrue(tracker.onDefaultAvailable(1, false))
        assertFalse(tracker.onDefaultAvailable(1, false))
        assertTrue(tracker.onDefaultAvailable(2, false))
        assertEquals(2, counter.get())

        // A VPN coming and going moves nothing and keeps the leader.
        assertFalse(tracker.onDefaultAvailable(9, true))
        assertFalse(tracker.onDefaultLost(9))
        assertFalse(tracker.onDefaultAvailable(2, false))
        assertEquals(2, counter.get())

        // Losing a non-leader advances and keeps the leader; losing the leader clears it.
        assertTrue(tracker.onDefaultLost(3))
        assertFalse(tracker.onDefaultAvailable(2, false))
        assertTrue(tracker.onDefaultLost(2))
        assertEquals(4, counter.get())
        assertTrue(tracker.onDefaultAvailable(2, false))
        assertEquals(5, counter.get())

        // An unknown role is parked until capabilities confirm it; other ids change nothing.
        assertFalse(tracker.onDefaultAvailable(4, null))
        assertFalse(tracker.onDefaultCapabilities(5, false))
        assertTrue(tracker.onDefaultCapabilities(4, false))
        assertFalse(tracker.onDefaultCapabilities(4, false))
        assertEquals(6, counter.get())

        // A seed sets the leader without advancing, and only when none exists.
        val seeded = LinkGenerationTracker(counter)
        seeded.seedPhysical(7)
        seeded.seedPhysical(8)
        assertFalse(seeded.onDefaultAvailable(7, false))
        assertEquals(6, counter.get())
    }
}
