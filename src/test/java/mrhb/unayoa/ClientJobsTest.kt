/*
 * Checks what the client shows of a projection: frame-stepped movement and its step sounds,
 * collisions for projecting and ordinary bodies, the widened field of view, HUD pixels, quads
 * counted by class_286, debris state, the client's freeze records and the reset on disconnect.
 * Tests call project() first where projection matters, then drive the game with harness commands
 * and ticks, and read back the client player, its world's logged sounds or a rendered frame.
 */
package mrhb.unayoa

import mrhb.unayoa.client.ClientFx
import mrhb.unayoa.projection.ProjectionRuntime
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext
import net.minecraft.class_243
import net.minecraft.class_286
import net.minecraft.class_4184
import net.minecraft.class_4587
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClientJobsTest : GameHarness() {
    private val me get() = game.clientPlayer
    /**
     * Logged sounds are strings of the form name@..., so matching the prefix with its @ counts
     * field_15204 plays in the client world and nothing whose name merely starts the same.
     */
    private fun stepSounds() = game.clientWorld.sounds.count { it.startsWith("field_15204@") }

    /** How far the client player moves in each of the next [n] ticks. */
    private fun strides(n: Int) = List(n) { val z = me.method_23321(); game.tick(); me.method_23321() - z }

    /**
     * Each call renders a fresh frame; the mask drops the alpha byte so pixels compare as
     * 0xRRGGBB.
     */
    private fun pixel(x: Int, y: Int) = game.frame(null).getRGB(x, y) and 0xFFFFFF

    @Test
    fun `with input the player dwells, then jumps one stride`() {
        project()
        run("input 1")
        val moves = strides(9)
        // Momentum 1 arrives on the way, so the dwell is 7 ticks.
        assertEquals(6, moves.indexOfFirst { it > 0.7 }, "$moves")
        assertEquals(1, stepSounds())
    }

    @Test
    fun `a stride steps up onto a block with room above, and no input stops the player`() {
        project()
        run("block 0 0 2 obsidian", "input 1", "tick 12")
        // The block's top is at y 1, so this height means a stride carried the player onto it.
        assertEquals(1.0, me.method_23318(), 1.0E-6)
        run("input 0", "tick")
        assertEquals(0.0, me.method_18798().method_37267())
    }

    @Test
    fun `a flying player does not frame-step, and at dwell 1 every tick is a stride with no step sound`() {
        project()
        me.method_31549().field_7479 = true
        run("input 1")
        strides(12).let { assertTrue(it.all { d -> d < 0.3 }, "$it") }
        me.method_31549().field_7479 = false
        // Each side keeps its own ProjState, so both are set; at 8 the dwell is 1, so every tick
        // should move more than 1.2.
        server().momentum = 8
        client().momentum = 8
        strides(5).let { assertTrue(it.all { d -> d > 1.2 }, "$it") }
        assertEquals(0, stepSounds())
    }

    @Test
    fun `a projecting player walks through walls`() {
        project()
        // The wall spans x -1 to 1 and is three blocks high, so ending past z 4 with y still 0
        // means the player went through it, not over it.
        run("fill -1 0 3 1 2 3 obsidian", "input 1", "tick 40")
        assertTrue(me.method_23321() > 4)
        assertEquals(0.0, me.method_23318())
    }

    @Test
    fun `walls stop mobs and players without projection, floors and ceilings stop everyone`() {
        val mob = mob(0.5)
        run("fill -1 0 3 1 2 3 obsidian", "block 0 2 2 obsidian")
        me.move(class_243(0.0, 0.0, 3.0))
        mob.move(class_243(0.0, 0.0, 3.0))
        // 2.7 is the wall face at z 3 less 0.3, so each box reaches 0.3 ahead of its centre and
        // both are stopped alike.
        assertEquals(listOf(2.7, 2.7), listOf(me.method_23321(), mob.method_23321()))
        project()
        me.move(class_243(0.0, -1.0, 1.0))
        assertEquals(listOf(0.0, 3.7), listOf(me.method_23318(), me.method_23321()))
        me.method_5814(0.5, 0.0, 2.7)
        me.move(class_243(0.0, 1.0, 1.0))
        // The block at y 2 over z 2 to 3 caps the rise: y 0.2 puts the top of a 1.8-tall box at
        // its underside, y 2; rounding to thousandths hides floating-point error.
        assertEquals(listOf(0.2, 3.7), listOf(me.method_23318(), me.method_23321()).map { Math.round(it * 1000) / 1000.0 })
    }

    @Test
    fun `the field of view widens with momentum up to 128, only with the FOV setting`() {
        run("frame")
        assertEquals(70.0, game.fov)
        project()
        walkTo(12)
        run("frame")
        assertEquals(70.0 * (1 + ClientFx.intensity(1f) * 0.12), game.fov, 1.0E-4)
        assertTrue(game.fov > 73)
        // Called directly with false as its last argument, the renderer returns the plain 70, so
        // the widening applies only on the FOV-setting path.
        assertEquals(70.0, game.renderer.method_3196(class_4184(me.method_19538(), 0f), 1f, false))
        game.renderer.fov = 125.0
        run("frame")
        // The cap holds: the fov > 73 check above means the widening exceeds 4 percent, which
        // would take 125 past 130.
        assertEquals(128.0, game.fov)
    }

    @Test
    fun `the HUD shows the momentum strip while projecting, and nothing when hidden`() {
        project()
        walkTo(12)
        assertEquals(0x45B8FF, pixel(12, 205))
        assertNotEquals(0x8DB4E2, pixel(2, 100))
        run("hud hide")
        assertEquals(0x5A8A3C, pixel(12, 205))
        assertEquals(0x8DB4E2, pixel(2, 100))
        run("hud show", "key R", "tick 2")
        assertNotEquals(0x45B8FF, pixel(12, 205))
    }

    @Test
    fun `at 24 frames the boom flashes and MAX FRAMES blinks`() {
        project()
        walkTo(24)
        run("tick")
        assertTrue(pixel(240, 100) and 0xFF > 0xE2 + 4)
        run("tick 12")
        assertEquals(0x8DB4E2, pixel(240, 100))
        repeat(8) { if (me.field_6012 % 8 != 0) game.tick() }
        fun max() = game.frame(null).let { img -> (130..200).any { x -> (215..228).any { y -> img.getRGB(x, y) and 0xFFFFFF == 0xFFD37A } } }
        assertTrue(max())
        run("tick 4")
        assertFalse(max())
    }

    @Test
    fun `a fast caster leaves after-images, smashed blocks leave debris that settles`() {
        project()
        walkTo(8)
        run("fill 0 0 ${me.method_23321().toInt() + 6} 0 1 ${me.method_23321().toInt() + 6} glass", "tick 8", "frame")
        assertTrue(class_286.quads["position_color"]!! > 0)
        assertTrue(class_286.quads["position_tex_color"]!! > 0)
        run("input 0", "tick 40")
        @Suppress("UNCHECKED_CAST")
        val debris = ClientFx::class.java.getDeclaredField("debris").apply { isAccessible = true }.get(ClientFx) as List<Any>
        assertTrue(debris.isNotEmpty())
        for (d in debris) {
            assertTrue(d.javaClass.getDeclaredField("resting").apply { isAccessible = true }.getBoolean(d))
            val pos = d.javaClass.getDeclaredField("pos").apply { isAccessible = true }.get(d) as class_243
            assertTrue(pos.field_1351 in 0.0..0.3, "$pos")
        }
    }

    @Test
    fun `a frozen mob pulses, and the client keeps its record 10 ticks past its end`() {
        project()
        val mob = mob(3.0)
        run("punch ${mob.method_5628()}", "tick", "frame")
        assertEquals(mapOf("position_color" to 6), class_286.quads)
        val mirror = game.clientWorld.method_8469(mob.method_5628()) as net.minecraft.class_1309
        run("tp 100 0 0", "tick 28")
        // The punch came 1 + 28 = 29 ticks ago and the record still exists; one tick later it is
        // gone, 30 being the 20-tick freeze plus the 10 the test name gives.
        assertNotNull(ProjectionRuntime.getFrozen(mirror))
        run("tick")
        assertNull(ProjectionRuntime.getFrozen(mirror))
    }

    @Test
    fun `disconnecting clears every effect`() {
        project()
        walkTo(24)
        run("tick", "disconnect")
        assertEquals(listOf(0f, 0.0, 0), listOf(ClientFx.intensity(1f), ClientFx.displaySpeed, ClientFx.boomFlash))
        class_286.quads.clear()
        ClientFx.render(WorldRenderContext(class_4184(me.method_19538(), 0f), 1f, class_4587()))
        assertTrue(class_286.quads.isEmpty())
    }
}
