/*
 * Checks the server side of a projection through the world and what players receive: momentum gain
 * and halving, the boom, smashed blocks and how far news of them goes, freezing by collision or
 * punch, thawing, state for new trackers, leaving projection and which damage frames take. fx
 * counts collected FxPayloads of one type; block reads a block from the server world.
 */
package mrhb.unayoa

import mrhb.unayoa.projection.BlocksPayload
import mrhb.unayoa.projection.FreezePayload
import mrhb.unayoa.projection.FxPayload
import mrhb.unayoa.projection.ProjectionNet
import mrhb.unayoa.projection.ProjectionRuntime
import mrhb.unayoa.projection.StatePayload
import net.minecraft.class_2246
import net.minecraft.class_2338
import net.minecraft.class_3222
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerJobsTest : GameHarness() {
    private fun fx(type: Int) = packets<FxPayload>().count { it.fxType == type }
    private fun block(x: Int, y: Int, z: Int) = game.world.method_8320(class_2338(x, y, z)).block

    @Test
    fun `moving builds momentum one point every 5 ticks up to 24 and booms once`() {
        project()
        run("input 1", "tick 21")
        // 21 ticks at one point per 5 give 4, the leftover tick not enough for a fifth.
        assertEquals(4, server().momentum)
        walkTo(24)
        run("tick 30")
        // Still 24 after 30 more ticks: 24 is the ceiling.
        assertEquals(24, server().momentum)
        assertEquals(24, client().momentum)
        assertEquals(1, sounds("field_38830"))
        assertEquals(1, fx(ProjectionNet.FX_BOOM))
    }

    @Test
    fun `a sharp turn halves momentum from 8 on, and the boom plays again after a turn or below 20`() {
        project()
        walkTo(5)
        run("yaw 180", "tick 3")
        // A reversal at momentum 5, below 8, leaves it unhalved.
        assertEquals(5, server().momentum)
        walkTo(24)
        run("yaw 0", "tick 2")
        // The reversal at 24 halves it to 12 and plays the frame-break sound and effect once.
        assertEquals(12, server().momentum)
        assertEquals(1, sounds("field_15081"))
        assertEquals(1, fx(ProjectionNet.FX_FRAME_BREAK))
        walkTo(24)
        assertEquals(2, sounds("field_38830"))
        run("input 0")
        // With input off momentum falls; ticking stops once it is under 20, landing on 19, and
        // climbing back to 24 then booms a third time.
        repeat(60) { if (server().momentum >= 20) game.tick() }
        assertEquals(19, server().momentum)
        walkTo(24)
        assertEquals(3, sounds("field_38830"))
    }

    @Test
    fun `running fast smashes soft blocks in the body's path and spares the rest`() {
        project()
        walkTo(6)
        val z = player.method_23321().toInt() + 8
        run("block 0 0 $z glass", "block 0 1 $z obsidian", "block 0 0 ${z + 3} stone", "block 0 1 ${z + 3} kelp",
            "block 0 0 ${z + 6} chest", "block 0 1 ${z + 6} bedrock", "tick 20")
        assertTrue(player.method_23321() > z + 8)
        assertEquals(listOf(class_2246.field_10124, class_2246.OBSIDIAN, class_2246.field_10124, class_2246.KELP, class_2246.CHEST, class_2246.BEDROCK),
            listOf(block(0, 0, z), block(0, 1, z), block(0, 0, z + 3), block(0, 1, z + 3), block(0, 0, z + 6), block(0, 1, z + 6)))
        // The grass under the path is untouched: only blocks at the body's height, y 0 and 1, are
        // hit.
        assertEquals(class_2246.GRASS, block(0, -1, z))
        assertEquals(1, sounds("block.glass.break"))
        assertEquals(2, packets<BlocksPayload>().sumOf { it.blocks.size })
    }

    @Test
    fun `one tick smashes at most 12 plus momentum blocks and tells players within 80 blocks`() {
        project()
        val near = game.spawn("player", 40.0, 0.0, 0.0) as class_3222
        val far = game.spawn("player", 90.0, 0.0, 0.0) as class_3222
        run("fill 0 0 1 0 1 12 glass")
        game.clientPlayer.method_5814(0.5, 0.0, 3.5)
        run("tick")
        // The column holds 24 glass blocks at y 0 and 1, z 1 to 12, yet one tick turns only 12
        // into air: 12 plus a momentum of 0.
        assertEquals(12, (1..12).sumOf { z -> (0..1).count { y -> block(0, y, z) == class_2246.field_10124 } })
        // The player at x 40 is within 80 blocks and gets one payload listing all 12; the one at x
        // 90 gets none.
        assertEquals(12, near.received.filterIsInstance<BlocksPayload>().single().blocks.size)
        assertTrue(far.received.none { it is BlocksPayload })
    }

    @Test
    fun `running into living entities at speed freezes them, players with slowness`() {
        project()
        walkTo(6)
        val z = player.method_23321() + 12
        val mob = mob(z)
        val other = game.spawn("player", 1.0, 0.0, z + 4)
        repeat(60) { if (player.method_23321() < z + 6) game.tick() }
        assertTrue(player.method_23321() > z + 5)
        assertEquals(setOf(mob.method_5628(), other.method_5628()), packets<FreezePayload>().filter { it.ticks == 20 }.map { it.entityId }.toSet())
        assertEquals(listOf("slowness"), other.effects.map { it.effect })
    }

    @Test
    fun `below momentum 6 running into a mob leaves it alone`() {
        project()
        walkTo(4)
        // At momentum 4 the caster runs past the mob 3 blocks ahead without freezing it.
        val mob = mob(player.method_23321() + 3)
        run("tick 20")
        assertTrue(player.method_23321() > mob.method_23321())
        assertTrue(packets<FreezePayload>().isEmpty())
    }

    @Test
    fun `an empty-hand punch freezes a mob and a punch with anything shatters it`() {
        project()
        val mob = mob(3.0)
        run("punch ${mob.method_5628()}", "tick")
        // One tick after the punch the 20-tick freeze has 19 left.
        assertEquals(19, frozen(mob)!!.ticksLeft)
        assertTrue(mob.method_5987())
        assertEquals(listOf(1, 1), listOf(sounds("field_14843"), sounds("field_26980")))
        assertEquals(20, packets<FreezePayload>().single().ticks)
        run("hand sword", "punch ${mob.method_5628()}", "tick")
        // An ordinary sword hit takes 4 in the next test (19 to 15); here the shatter leaves 13
        // and ends the freeze.
        assertEquals(13f, mob.health)
        assertNull(frozen(mob))
        assertFalse(mob.method_5987())
        assertEquals(1, sounds("field_15081"))
        assertEquals(1, fx(ProjectionNet.FX_SHATTER))
    }

    @Test
    fun `outside projection or with an item on an unfrozen mob the punch is the ordinary one`() {
        val mob = mob(3.0)
        run("punch ${mob.method_5628()}")
        assertEquals(19f, mob.health)
        project()
        run("hand sword", "punch ${mob.method_5628()}")
        assertEquals(15f, mob.health)
        assertNull(frozen(mob))
    }

    @Test
    fun `a punched player freezes with slowness`() {
        project()
        val other = game.spawn("player", 0.5, 0.0, 2.0)
        run("tick", "punch ${other.method_5628()}")
        assertNotNull(frozen(other))
        assertEquals(listOf("slowness"), other.effects.map { it.effect })
        assertEquals(20f, other.health)
    }

    @Test
    fun `a frozen mob thaws after its ticks, its AI back on only if it was on`() {
        project()
        val mob = mob(3.0)
        val idle = mob(-3.0).apply { method_5977(true) }
        run("punch ${mob.method_5628()}", "punch ${idle.method_5628()}", "tick 19")
        // After 19 ticks the mob is still frozen; the 20th thaws it.
        assertTrue(mob.method_5987())
        run("tick")
        assertNull(frozen(mob))
        assertFalse(mob.method_5987())
        // idle had method_5977(true) before its punch, and after the thaw method_5987 still reads
        // true.
        assertTrue(idle.method_5987())
        assertEquals(2, packets<FreezePayload>().count { it.ticks == 0 })
    }

    @Test
    fun `a frozen mob that dies is dropped without a thaw packet`() {
        project()
        val mob = mob(3.0)
        run("punch ${mob.method_5628()}")
        mob.health = 0f
        run("tick 25")
        assertNull(frozen(mob))
        assertTrue(packets<FreezePayload>().none { it.ticks == 0 })
    }

    @Test
    fun `a player that starts tracking receives the caster's state and the freezes`() {
        project()
        val mob = mob(3.0)
        run("punch ${mob.method_5628()}")
        val other = game.spawn("player", 20.0, 0.0, 0.0) as class_3222
        run("tick")
        // The new player at x 20 gets exactly one StatePayload for the caster, marked active, and
        // the one freeze, both within a single tick.
        assertTrue(other.received.filterIsInstance<StatePayload>().single { it.entityId == player.method_5628() }.active)
        assertEquals(mob.method_5628(), other.received.filterIsInstance<FreezePayload>().single().entityId)
    }

    @Test
    fun `projection dissolves when the caster dies or turns spectator`() {
        project()
        run("spectator on", "tick 2")
        assertFalse(client().active)
        run("spectator off", "key R", "tick 2", "kill", "tick 2")
        assertFalse(server().active)
        assertFalse(client().active)
        // Four state changes, four payloads: on, off by spectator, on again, off by death.
        assertEquals(listOf(true, false, true, false), packets<StatePayload>().map { it.active })
    }

    @Test
    fun `turning projection off inside blocks lifts the player up to 32 blocks to free space`() {
        project()
        run("fill -1 0 -1 1 3 1 stone", "key R", "tick 2")
        // The stone fills y 0 to 3 around the player, so y 4 is the first free height.
        assertEquals(4.0, player.method_23318())
        assertEquals(4.0, game.clientPlayer.method_23318(), 0.1)
        run("key R", "tick 2", "fill -1 4 -1 1 40 1 stone", "key R", "tick 2")
        // Stone now reaches y 40, so the first free height would be 41, 37 blocks up and beyond
        // the 32 allowed; the player stays at 4.
        assertEquals(4.0, player.method_23318())
    }

    @Test
    fun `frames ignore physical damage and dodge attackers from momentum 6`() {
        project()
        val mob = mob(10.0)
        for (type in listOf("field_42340", "field_42341", "field_42345", "field_42346")) run("hurt $type 5")
        run("hurt generic 2", "hurt generic 2 ${mob.method_5628()}")
        // The four listed damage types do nothing and both generic hits land: 20 less 4.
        assertEquals(16f, player.health)
        server().momentum = 6
        client().momentum = 6
        run("hurt generic 2 ${mob.method_5628()}", "hurt generic 2", "tick")
        // At momentum 6 the hit with an attacker is dodged and the one without is taken: 16 less
        // 2.
        assertEquals(14f, player.health)
        assertEquals(1, sounds("field_14706"))
        assertEquals(1, fx(ProjectionNet.FX_DODGE))
        run("key R", "tick 2", "hurt field_42345 5")
        // With projection off the same field_42345 hit lands: 14 less 5.
        assertEquals(9f, player.health)
    }
}
