/*
 * Checks the toggle round trip: after one tick only the server has switched, the client's state
 * arrives a tick later in a single StatePayload, and a second press turns both sides off and
 * leaves the player at y 0.
 */
package mrhb.unayoa

import mrhb.unayoa.projection.ProjectionRuntime
import mrhb.unayoa.projection.StatePayload
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ToggleTest : GameHarness() {
    @Test
    fun `R asks the server to toggle projection and the state comes back`() {
        run("key R", "tick")
        assertTrue(server().active)
        assertNull(ProjectionRuntime.peek(game.clientPlayer))
        run("tick")
        assertTrue(client().active)
        assertEquals(listOf(true), packets<StatePayload>().map { it.active })
        run("key R", "tick 2")
        assertFalse(server().active)
        assertFalse(client().active)
        assertEquals(0.0, player.method_23318())
    }
}
