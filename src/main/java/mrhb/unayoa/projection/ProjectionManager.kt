/*
 * Runs the per-player projection on the server: toggle flips a player's ProjState, and serverTick
 * first counts down frozen entities, then runs tickPlayer for each listed player. tickPlayer keeps
 * a Track per player and turns the horizontal distance moved since the last tick into a smoothed
 * speed that builds, halves or drains momentum. From speed and momentum it sweeps the body forward
 * to clear weak blocks, fires a one-time cue at full momentum, and freezes nearby living entities.
 * Frozen entities live in ProjectionRuntime as FreezeData until tickFrozen's countdown or shatter
 * releases them, and clients hear of each change through ProjectionNet.
 */
package mrhb.unayoa.projection

import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.floor

import net.minecraft.class_1293
import net.minecraft.class_1294
import net.minecraft.class_1308
import net.minecraft.class_1309
import net.minecraft.class_1657
import net.minecraft.class_2246
import net.minecraft.class_2338
import net.minecraft.class_238
import net.minecraft.class_243
import net.minecraft.class_2680
import net.minecraft.class_3222
import net.minecraft.class_3417
import net.minecraft.class_3419
import net.minecraft.server.MinecraftServer

object ProjectionManager {

    /**
     * Hold length in server ticks for entities frozen by a fast projection.
     */
    const val FREEZE_TICKS = 20

    /**
     * Motion history for one player. It is dropped on every toggle, so the first tick afterwards
     * measures zero movement.
     */
    private class Track {
        var lastPos: class_243? = null
        var lastDir: class_243? = null
        /**
         * Smoothed per-tick horizontal speed: each tick keeps three quarters of the old value and
         * adds a quarter of the new sample.
         */
        var speedEma = 0.0
        /**
         * Not cleared when the player stops, so the five-tick momentum cadence resumes where it
         * left off.
         */
        var moveTicks = 0
        /**
         * Consecutive ticks below the speed threshold, cleared on the next moving tick.
         */
        var stillTicks = 0
        /**
         * Lets the full-momentum cue fire only once. It is cleared by a direction flip or when
         * decay drops momentum under 20.
         */
        var boomPlayed = false
    }

    // Weak keys: the track entry disappears with the player.
    private val tracks = Collections.synchronizedMap(WeakHashMap<class_3222, Track>())

    /**
     * Flips the state, zeroes momentum and drops the Track, so re-entry never reuses an old
     * position or speed. Turning on plays two cues; turning off plays one and lifts the player out
     * of any blocks before the new state is sent.
     */
    fun toggle(player: class_3222) {
        val s = ProjectionRuntime.state(player)
        s.active = !s.active
        s.momentum = 0
        tracks.remove(player)
        val level = player.method_51469()
        if (s.active) {
            level.method_43128(
                null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_14703, class_3419.field_15248, 0.9f, 1.8f
            )
            level.method_43128(
                null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_26942, class_3419.field_15248, 1.0f, 0.7f
            )
        } else {
            level.method_43128(
                null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_19344, class_3419.field_15248, 0.7f, 1.9f
            )
            // Never materialize inside a block.
            rescueFromBlocks(player)
        }
        ProjectionNet.sendState(player)
    }

    fun serverTick(server: MinecraftServer) {
        // Frozen entities count down before players move, so a freeze applied during this tick
        // first counts down on the next tick.
        tickFrozen()
        for (player in server.method_3760().method_14571()) {
            tickPlayer(player)
        }
    }

    private fun tickPlayer(player: class_3222) {
        // peek yields null for players without stored state, and such players are skipped rather
        // than given a state.
        val s = ProjectionRuntime.peek(player) ?: return
        if (!s.active) return
        // Dead / dying / spectator -> dissolve. Creative keeps projection on.
        if (player.method_31481() || player.method_29504() || player.method_7325()) {
            // Momentum is dropped with the state and sent at once, because the momentumChanged
            // send below is never reached.
            s.active = false
            s.momentum = 0
            ProjectionNet.sendState(player)
            return
        }
        val level = player.method_51469()
        val t = tracks.getOrPut(player) { Track() }
        val pos = player.method_19538()
        // On the first tick after a reset there is no last position, so prev equals pos and speed
        // is 0.
        val prev = t.lastPos ?: pos
        t.lastPos = pos
        // The vertical part is zeroed, so falling or jumping alone builds no momentum.
        val horiz = pos.method_1020(prev).let { class_243(it.field_1352, 0.0, it.field_1350) }
        val speed = horiz.method_1033()
        var momentumChanged = false

        // Example: from rest at a steady 0.1 per tick, the average is 0.025 and then 0.04375, so
        // the second tick is the first to count as moving.
        t.speedEma = t.speedEma * 0.75 + speed * 0.25
        if (t.speedEma > 0.035) {
            t.moveTicks++
            t.stillTicks = 0
            // Momentum rises by one on every fifth moving tick, capped at MAX_MOMENTUM.
            if (t.moveTicks % 5 == 0 && s.momentum < ProjectionRuntime.MAX_MOMENTUM) {
                s.momentum++
                momentumChanged = true
            }
            // Direction change: flip quickly = halve momentum.
            if (speed > 0.1) {
                val dir = horiz.method_1029()
                val last = t.lastDir
                // Both directions are unit vectors, so the dot product is the cosine of the turn.
                // The flip only counts at momentum 8 or more.
                if (last != null && s.momentum >= 8 && last.method_1026(dir) < -0.17) { // >~100° flip
                    // Integer halving turns 9 into 4. Clearing boomPlayed lets the full-momentum
                    // cue fire again once the cap is regained.
                    s.momentum /= 2
                    momentumChanged = true
                    t.boomPlayed = false
                    level.method_43128(
                        null, player.method_23317(), player.method_23318(), player.method_23321(),
                        class_3417.field_15081, class_3419.field_15248, 0.9f, 1.4f
                    )
                    ProjectionNet.sendFx(level, pos.method_1031(0.0, 1.0, 0.0), ProjectionNet.FX_FRAME_BREAK, player.method_36454())
                }
                // lastDir changes only on ticks faster than 0.1, so slow drift is not compared as
                // a turn.
                t.lastDir = dir
            }
        } else {
            // After more than 8 still ticks, momentum drops by one on each even count (10, 12,
            // 14…), so momentum 20 reaches 0 at the 48th still tick.
            t.stillTicks++
            if (t.stillTicks > 8 && s.momentum > 0 && t.stillTicks % 2 == 0) {
                s.momentum--
                momentumChanged = true
                if (s.momentum < 20) t.boomPlayed = false
            }
        }

        // Phase through blocks: aggressive with momentum, but predictable —
        // only blocks that can actually intersect the player's path.
        if (speed > 0.15) {
            val dir = horiz.method_1029()
            // The probe point lies 1.2 plus 1.6 times the speed ahead, so speed 0.5 gives 2.0
            // blocks. The sweep runs from last tick's position to that point.
            val ahead = pos.method_1019(dir.method_1021(1.2 + speed * 1.6))
            smashThroughBlocks(player, prev, ahead, s.momentum)
        }

        if (s.momentum >= ProjectionRuntime.MAX_MOMENTUM && !t.boomPlayed) {
            t.boomPlayed = true
            level.method_43128(
                null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_38830, class_3419.field_15248, 0.7f, 1.5f
            )
            ProjectionNet.sendFx(level, pos.method_1031(0.0, 1.0, 0.0), ProjectionNet.FX_BOOM, player.method_36454())
        }

        // Flash-freeze mobs in the way at full speed.
        if (s.momentum >= 6 && speed > 0.5) {
            // Reach grows 0.09 per momentum point: at 6 it is 1.74 horizontally, while the
            // vertical expansion stays 0.7.
            val reach = 1.2 + s.momentum * 0.09
            for (e in level.method_8335(player, player.method_5829().method_1009(reach, 0.7, reach))) {
                // Entities that are already frozen are skipped, so their countdown is not
                // restarted.
                if (e is class_1309 && e.method_5805() && ProjectionRuntime.getFrozen(e) == null) {
                    freeze(e, FREEZE_TICKS, player.method_36454())
                }
            }
        }

        // Sends only when momentum moved this tick, so ticks with no change send nothing.
        if (momentumChanged) ProjectionNet.sendState(player)
    }

    /**
     * Holds an entity for the given number of ticks. Mobs get method_5977(true), and players get a
     * status effect two ticks longer than the hold. The method_18799 call that tickFrozen repeats
     * each tick is applied, then FreezeData with the yaw is stored, two cues play and clients are
     * told.
     */
    fun freeze(entity: class_1309, ticks: Int, yaw: Float) {
        val mob = entity as? class_1308
        // If method_5987 was already true, unfreeze leaves the mob's setting alone, so freezing
        // never undoes a setting the mob had beforehand.
        val wasNoAi = mob?.method_5987() ?: false
        mob?.method_5977(true)
        // Players have no AI to switch off; they get a status effect for the freeze duration instead.
        if (entity is class_1657) {
            entity.method_6092(class_1293(class_1294.field_5909, ticks + 2, 10, false, false))
        }
        entity.method_18799(class_243.field_1353)
        entity.field_6037 = true
        // Overwrites any earlier FreezeData; tickPlayer guards against this by skipping entities
        // that are already frozen.
        ProjectionRuntime.setFrozen(entity, FreezeData(ticks, yaw, wasNoAi))
        entity.method_37908().method_43128(
            null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
            class_3417.field_14843, class_3419.field_15248, 1.0f, 0.55f
        )
        entity.method_37908().method_43128(
            null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
            class_3417.field_26980, class_3419.field_15248, 1.0f, 0.6f
        )
        ProjectionNet.sendFreeze(entity, ticks, yaw)
    }

    /**
     * Clears the stored data only; each caller sends the client update itself.
     */
    private fun unfreeze(entity: class_1309, data: FreezeData) {
        if (entity is class_1308 && !data.wasNoAi) entity.method_5977(false)
        ProjectionRuntime.setFrozen(entity, null)
    }

    /** Breaks a frozen entity out of its freeze and damages it as an attack by the player. */
    fun shatter(player: class_3222, entity: class_1309) {
        // Entities that are not frozen are ignored, so a freeze can be shattered only once.
        val data = ProjectionRuntime.getFrozen(entity) ?: return
        unfreeze(entity, data)
        ProjectionNet.sendFreeze(entity, 0, 0f)
        // The 7.0 damage uses a source built from the player, so it is credited to that player.
        entity.method_5643(player.method_48923().method_48802(player), 7.0f)
        val level = player.method_51469()
        // Effects center at half the entity's height above its position.
        val c = entity.method_19538().method_1031(0.0, entity.method_17682() * 0.5, 0.0)
        level.method_43128(
            null, c.field_1352, c.field_1351, c.field_1350,
            class_3417.field_15081, class_3419.field_15248, 1.0f, 0.9f
        )
        ProjectionNet.sendFx(level, c, ProjectionNet.FX_SHATTER, player.method_36454())
    }

    /** Server-side countdown: frozen entities are held in place until it runs out. */
    private fun tickFrozen() {
        for ((entity, data) in ProjectionRuntime.frozenEntries(false)) {
            // Dead or removed entities are dropped without unfreeze or a client update.
            if (!entity.method_5805() || entity.method_31481()) {
                ProjectionRuntime.setFrozen(entity, null)
                continue
            }
            // With FREEZE_TICKS 20, the entity is released on the 20th pass.
            data.ticksLeft--
            entity.method_18799(class_243.field_1353)
            if (data.ticksLeft <= 0) {
                unfreeze(entity, data)
                ProjectionNet.sendFreeze(entity, 0, 0f)
            }
        }
    }

    // ---------------------------------------------------------------- phasing --

    private fun smashThroughBlocks(player: class_3222, from: class_243, to: class_243, momentum: Int) {
        // Samples the body's box along the path from `from` to `to` and replaces each weak block
        // it overlaps with class_2246.field_10124's default state, within a budget set by
        // momentum.
        val level = player.method_51469()
        val destroyed = ArrayList<Pair<class_2338, class_2680>>()
        val visited = HashSet<class_2338>()
        // The budget grows with momentum: 12 blocks at 0, 20 at 8.
        val maxBlocks = 12 + momentum
        val dist = to.method_1020(from).method_1033()
        // One sample per half block, clamped to 1..12 steps. A 2.5-block path gives 5 steps and 6
        // samples, counting both ends.
        val steps = (dist / 0.5).toInt().coerceIn(1, 12)
        outer@ for (i in 0..steps) {
            val f = i.toDouble() / steps
            val sample = from.method_35590(to, f)
            val moved = player.method_5829().method_989(
                sample.field_1352 - player.method_23317(),
                sample.field_1351 - player.method_23318(),
                sample.field_1350 - player.method_23321()
            )
            // The body's box at this sample, widened slightly, with the bottom raised so the floor underfoot is spared.
            val bb = class_238(
                moved.field_1323 - 0.05, moved.field_1322 + 0.2, moved.field_1321 - 0.05,
                moved.field_1320 + 0.05, moved.field_1325, moved.field_1324 + 0.05
            )
            for (x in floor(bb.field_1323).toInt()..floor(bb.field_1320).toInt()) {
                for (y in floor(bb.field_1322).toInt()..floor(bb.field_1325).toInt()) {
                    for (z in floor(bb.field_1321).toInt()..floor(bb.field_1324).toInt()) {
                        val pos = class_2338(x, y, z)
                        // Neighbouring samples overlap, so each position is checked once. A
                        // position rejected below also stays in visited, so later samples skip it
                        // too.
                        if (!visited.add(pos)) continue
                        val state = level.method_8320(pos)
                        if (state.method_26215()) continue
                        if (!state.method_26227().method_15769()) continue
                        // Destructibles only: plants, snow, glass, ores… Never bedrock, obsidian, chests.
                        val destroyProgress = state.method_26214(level, pos)
                        // Negative progress or progress above 3.0 rules the block out.
                        if (destroyProgress < 0f || destroyProgress > 3.0f) continue
                        if (state.method_31709()) continue
                        level.method_8652(pos, class_2246.field_10124.method_9564(), 3)
                        destroyed.add(pos to state)
                        // Reaching the budget ends the whole sweep, not just the current sample.
                        if (destroyed.size >= maxBlocks) break@outer
                    }
                }
            }
        }
        if (destroyed.isNotEmpty()) {
            // Only the first destroyed block's former state picks the single cue, while clients
            // receive every position with its former state.
            val first = destroyed[0]
            level.method_43128(
                null,
                first.first.method_10263() + 0.5, first.first.method_10264() + 0.5, first.first.method_10260() + 0.5,
                first.second.method_26231().method_10595(), class_3419.field_15245, 0.7f, 0.85f
            )
            ProjectionNet.sendBlocks(level, to, player.method_36454(), destroyed)
        }
    }

    /** Materialize in free space if the player stopped inside blocks. */
    private fun rescueFromBlocks(player: class_3222) {
        val level = player.method_51469()
        // If method_8587 reports the box shrunk by 0.05 as free, the player is not stuck and
        // nothing moves.
        if (level.method_8587(player, player.method_5829().method_1011(0.05))) return
        // Checks upward one block at a time, up to 32. The first free offset wins; if none is
        // free, the player stays where they are.
        for (dy in 1..32) {
            val bb = player.method_5829().method_989(0.0, dy.toDouble(), 0.0)
            if (level.method_8587(player, bb)) {
                player.method_5859(player.method_23317(), player.method_23318() + dy, player.method_23321())
                return
            }
        }
    }
}
