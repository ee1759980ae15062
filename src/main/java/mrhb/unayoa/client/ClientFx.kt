/*
 * Client-side visual effects: short-lived glowing panels, streaks, shards, rings and textured
 * debris cubes, stepped once per client tick and drawn each frame. tick ages, moves and drops
 * every effect, smooths an intensity value from ProjectionRuntime, and spawns trail panels and
 * streaks behind players whose projection state is active; spawnFx and spawnBlockDebris add
 * effects on request. render offsets each effect by the frame's partial tick, batches every glow
 * shape into one additive colored draw, then draws the debris in a second textured draw. All lists
 * are private state of this singleton and are emptied by clear, which tick also calls when
 * field_1687 is null.
 */
package mrhb.unayoa.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import java.util.Collections
import java.util.Random
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import mrhb.unayoa.projection.ProjectionNet
import mrhb.unayoa.projection.ProjectionRuntime
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext
import net.minecraft.class_1657
import net.minecraft.class_1723
import net.minecraft.class_2248
import net.minecraft.class_2338
import net.minecraft.class_243
import net.minecraft.class_286
import net.minecraft.class_287
import net.minecraft.class_289
import net.minecraft.class_290
import net.minecraft.class_293
import net.minecraft.class_310
import net.minecraft.class_3417
import net.minecraft.class_3419
import net.minecraft.class_757
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

@Environment(EnvType.CLIENT)
object ClientFx {
    /**
     * Ages count ticks up to maxAge; w and h are full width and height, and tilt is in degrees.
     */
    private class Panel(val pos: class_243, val yaw: Float, val w: Double, val h: Double, val maxAge: Int, val tilt: Float) { var age = 0 }
    /**
     * vel is added to pos every tick; len is how far the drawn line trails behind pos.
     */
    private class Streak(var pos: class_243, val vel: class_243, val len: Double, val maxAge: Int) { var age = 0 }
    /**
     * spin is in degrees per tick and turns the shard within the camera plane.
     */
    private class Shard(var pos: class_243, var vel: class_243, val size: Float, val spin: Float, val maxAge: Int) { var age = 0 }
    /**
     * The ring's radius is not stored; render derives it from age.
     */
    private class Ring(val pos: class_243, val yaw: Float, val maxAge: Int) { var age = 0 }

    private val rand = Random()
    private val panels = ArrayList<Panel>()
    private val streaks = ArrayList<Streak>()
    private val shards = ArrayList<Shard>()
    private val rings = ArrayList<Ring>()

    // Destruction debris: small cubes rendered with the broken block's texture that fly off, fall,
    // bounce and come to rest on the floor before fading out.
    private class Debris(
        var pos: class_243,
        var vel: class_243,
        val size: Float,
        val u0: Float, val v0: Float, val u1: Float, val v1: Float,
        val tintR: Float, val tintG: Float, val tintB: Float,
        val axis: Vector3f,
        var angle: Float,
        var spin: Float,
        val maxAge: Int,
    ) { var age = 0; var resting = false }
    /**
     * Holds at most MAX_DEBRIS cubes; once full, spawnBlockDebris drops the oldest entry to add a
     * new one.
     */
    private val debris = ArrayList<Debris>()
    private const val MAX_DEBRIS = 260

    /**
     * Set to 6 by a boom and lowered by one each tick, so it reaches 0 six ticks later.
     */
    var boomFlash = 0
        private set

    /**
     * Kept one tick apart, so intensity can blend between them for smooth per-frame values.
     */
    private var prevIntensity = 0f
    private var curIntensity = 0f
    /**
     * Weak keys let a player object that is no longer referenced leave the map; the map is wrapped
     * for synchronized access.
     */
    private val lastPositions = Collections.synchronizedMap(WeakHashMap<class_1657, class_243>())
    var displaySpeed: Double = 0.0
        private set

    fun clear() {
        panels.clear(); streaks.clear(); shards.clear(); rings.clear(); debris.clear()
        lastPositions.clear(); boomFlash = 0; prevIntensity = 0f; curIntensity = 0f; displaySpeed = 0.0
    }

    /**
     * Linear blend, e.g. prev 0.2, cur 0.4, partialTick 0.5 gives 0.3.
     */
    fun intensity(partialTick: Float): Float = prevIntensity + (curIntensity - prevIntensity) * partialTick

    /**
     * Intensity tops out at 0.9, so the boost stays at or below 0.108.
     */
    @JvmStatic
    fun fovBoost(partialTick: Float): Double = intensity(partialTick) * 0.12

    fun tick(mc: class_310) {
        // With no level, every effect and tracked value is reset so nothing carries over.
        val level = mc.field_1687 ?: run { clear(); return }

        // Age is raised before the test, so an entry with maxAge 13 is removed on its 13th tick.
        panels.removeIf { it.age++; it.age >= it.maxAge }
        rings.removeIf { it.age++; it.age >= it.maxAge }
        for (s in streaks) { s.pos = s.pos.method_1019(s.vel); s.age++ }
        streaks.removeIf { it.age >= it.maxAge }
        for (sh in shards) {
            // Drag keeps 92% of velocity each tick, then 0.020 is subtracted vertically as
            // gravity.
            sh.vel = sh.vel.method_18805(0.92, 0.92, 0.92).method_1031(0.0, -0.020, 0.0)
            sh.pos = sh.pos.method_1019(sh.vel)
            sh.age++
        }
        shards.removeIf { it.age >= it.maxAge }

        if (boomFlash > 0) boomFlash--

        // Simple physics: drag and gravity, bounce off a non-air block below the debris,
        // and come to rest once slow enough.
        debris.removeIf { d ->
            if (!d.resting) {
                // Only horizontal speed is damped here; vertical speed just loses 0.055 per tick.
                d.vel = d.vel.method_18805(0.96, 1.0, 0.96).method_1031(0.0, -0.055, 0.0)
                val next = d.pos.method_1019(d.vel)
                // Probes the block under the bottom face of the cube at its next position.
                val below = class_2338.method_49637(next.field_1352, next.field_1351 - d.size * 0.5, next.field_1350)
                // The bounce test runs only while falling, so a rising cube passes through blocks
                // above it.
                if (d.vel.field_1351 < 0 && !level.method_8320(below).method_26215()) {
                    // Example: velocity (0.2, -0.3, 0) is too fast to rest and bounces to (0.12,
                    // 0.114, 0); the cube then moves only sideways this tick.
                    if (d.vel.method_1033() < 0.09) { d.resting = true; d.vel = class_243.field_1353; d.spin = 0f }
                    else { d.vel = class_243(d.vel.field_1352 * 0.6, -d.vel.field_1351 * 0.38, d.vel.field_1350 * 0.6); d.pos = d.pos.method_1031(d.vel.field_1352, 0.0, d.vel.field_1350) }
                } else d.pos = next
                d.angle += d.spin
            }
            // Resting debris still ages, so every cube is removed after maxAge ticks.
            d.age++; d.age >= d.maxAge
        }

        prevIntensity = curIntensity
        val local = mc.field_1724
        val target = if (local != null) {
            val st = ProjectionRuntime.peek(local)
            // Target intensity is momentum as a fraction of MAX_MOMENTUM, scaled to at most 0.9;
            // it is 0 when inactive or without a local player.
            if (st != null && st.active) (st.momentum / ProjectionRuntime.MAX_MOMENTUM.toFloat()) * 0.9f else 0f
        } else 0f
        // Moves 18% of the gap per tick, e.g. from 0 toward 0.9 it reads 0.162 after one tick.
        curIntensity += (target - curIntensity) * 0.18f
        if (local != null) {
            val lp = lastPositions[local]
            val moved = if (lp != null) local.method_19538().method_1020(lp).method_37267() else 0.0
            // Exponential moving average of per-tick horizontal movement times 72, keeping 85% of
            // the old value.
            displaySpeed = displaySpeed * 0.85 + (moved * 72.0) * 0.15
        }

        for ((entity, data) in ProjectionRuntime.frozenEntries(true)) {
            // Entries keep ageing past zero and are cleared only at -10 ticks or when the entity
            // is no longer alive.
            data.age++; data.ticksLeft--
            if (data.ticksLeft <= -10 || !entity.method_5805()) ProjectionRuntime.setFrozen(entity, null)
        }

        for (player in level.method_18456()) {
            val state = ProjectionRuntime.peek(player) ?: continue
            // Dropping the stored position means a reactivated player starts again from zero
            // movement.
            if (!state.active) { lastPositions.remove(player); continue }
            val pos = player.method_19538()
            // On the first tracked tick last equals pos, so delta is zero and nothing spawns.
            val last = lastPositions[player] ?: pos
            lastPositions[player] = pos
            val delta = pos.method_1020(last)
            val horiz = class_243(delta.field_1352, 0.0, delta.field_1350)
            val speed = horiz.method_1033()
            if (speed < 0.3) continue
            // Heading in degrees that matches the forward axis built in emitPanel; e.g. moving
            // along +x gives atan2(-1, 0) = -90.
            val yawDeg = Math.toDegrees(atan2(-delta.field_1352, delta.field_1350)).toFloat()

            val interval = if (speed > 1.1) 1 else 2
            // Fast movers (over 1.1 per tick) leave a panel every tick, others every second tick
            // of field_6012.
            if (player.field_6012 % interval == 0) {
                // The panel sits 0.8 of this tick's movement behind the player, at 0.55 of
                // method_17682().
                val center = pos.method_1031(-delta.field_1352 * 0.8, player.method_17682() * 0.55, -delta.field_1350 * 0.8)
                panels.add(Panel(center, yawDeg, 1.15 + rand.nextDouble() * 0.20, 2.05 + rand.nextDouble() * 0.25, 13 + rand.nextInt(4), (rand.nextFloat() - 0.5f) * 8f))
            }
            if (speed > 0.55) {
                val dir = class_243(delta.field_1352, 0.0, delta.field_1350).method_1029()
                // Example: speed 0.8 gives (1.6).toInt() = 1, so 3 streaks; the count ranges from
                // 2 to 6.
                val count = 2 + (speed * 2).toInt().coerceAtMost(4)
                for (i in 0 until count) {
                    val side = class_243(-dir.field_1350, 0.0, dir.field_1352)
                    // Random sideways spread of up to 1.2 either way and a height of 0.3 to 1.9.
                    val off = side.method_1021((rand.nextDouble() - 0.5) * 2.4).method_1031(0.0, 0.3 + rand.nextDouble() * 1.6, 0.0)
                    val start = pos.method_1019(off)
                    // Streaks fly opposite to the player's movement, so they stream past
                    // backwards.
                    val vel = dir.method_1021(-(0.35 + rand.nextDouble() * 0.50))
                    streaks.add(Streak(start, vel, 0.9 + speed * 1.6, 4 + rand.nextInt(4)))
                }
                // Sound plays at most once every 7 ticks of field_6012 while the player moves
                // faster than 0.55.
                if (player.field_6012 % 7 == 0) level.method_8486(pos.field_1352, pos.field_1351, pos.field_1350, class_3417.field_26980, class_3419.field_15248, 0.22f, 1.5f + rand.nextFloat() * 0.5f, false)
            }
        }
    }

    /**
     * Unknown type values fall through the when and spawn nothing.
     */
    fun spawnFx(type: Int, pos: class_243, yaw: Float) {
        when (type) {
            ProjectionNet.FX_SHATTER -> burstShards(pos, 26, 0.34)
            ProjectionNet.FX_FRAME_BREAK -> burstShards(pos, 12, 0.22)
            ProjectionNet.FX_BOOM -> {
                // Expands over 12 ticks, and boomFlash lights for 6 ticks.
                rings.add(Ring(pos, yaw, 12)); boomFlash = 6
                // Horizontal axis perpendicular to the yaw heading; together with world up it
                // spans the vertical plane of the ring.
                val right = class_243(cos(Math.toRadians(yaw.toDouble())), 0.0, sin(Math.toRadians(yaw.toDouble())))
                val up = class_243(0.0, 1.0, 0.0)
                for (i in 0 until 24) {
                    // 24 evenly spaced angles, 15 degrees apart, give a circle of streaks flying
                    // outward at 0.9 per tick.
                    val a = i / 24.0 * Math.PI * 2.0
                    val dir = right.method_1021(cos(a)).method_1019(up.method_1021(sin(a)))
                    val start = pos.method_1019(dir.method_1021(0.4))
                    val vel = dir.method_1021(0.9)
                    streaks.add(Streak(start, vel, 1.6, 7))
                }
            }
            ProjectionNet.FX_DODGE -> {
                panels.add(Panel(pos, yaw + (rand.nextFloat() - 0.5f) * 40f, 1.10, 2.00, 10, (rand.nextFloat() - 0.5f) * 14f))
                for (i in 0 until 6) {
                    val dir = class_243(rand.nextDouble() - 0.5, rand.nextDouble() * 0.4, rand.nextDouble() - 0.5)
                    // Near-zero random directions are skipped, so a dodge can yield fewer than 6
                    // streaks.
                    if (dir.method_1027() > 1.0e-4) {
                        val vel = dir.method_1029().method_1021(0.5 + rand.nextDouble() * 0.4)
                        streaks.add(Streak(pos, vel, 1.2, 5 + rand.nextInt(3)))
                    }
                }
            }
        }
    }

    // Client-side cosmetic destruction: every given block state spawns textured cubes pushed along the yaw.
    fun spawnBlockDebris(blocks: List<Pair<class_2338, Int>>, yaw: Float) {
        val mc = class_310.method_1551()
        val level = mc.field_1687 ?: return
        val yawRad = Math.toRadians(yaw.toDouble())
        // Same heading convention as tick and emitPanel: yaw 0 pushes along +z.
        val pushX = -sin(yawRad)
        val pushZ = cos(yawRad)
        for ((pos, stateId) in blocks) {
            val state = class_2248.method_9531(stateId)
            // Air states are skipped.
            if (state.method_26215()) continue
            val sprite = mc.method_1541().method_3349(state).method_4711()

            // Apply the block's color tint so the cube resembles the block it came from.
            var tintR = 1f; var tintG = 1f; var tintB = 1f
            // A tint of -1 leaves white; otherwise the packed RGB is split into 0 to 1 channels,
            // e.g. 0x80FF00 gives (0.502, 1, 0).
            val tint = mc.method_1505().method_1697(state, level, pos, 0)
            if (tint != -1) {
                tintR = ((tint shr 16) and 0xFF) / 255f
                tintG = ((tint shr 8) and 0xFF) / 255f
                tintB = (tint and 0xFF) / 255f
            }

            val perBlock = 4
            repeat(perBlock) {
                // Evicts the oldest cube before adding, keeping the list at MAX_DEBRIS.
                if (debris.size >= MAX_DEBRIS) debris.removeAt(0)
                val size = 0.14f + rand.nextFloat() * 0.16f
                // Each cube samples a 6-unit texture window starting in [0, 10), so the window
                // ends before 16.
                val uStart = rand.nextFloat() * 10f; val vStart = rand.nextFloat() * 10f
                val axis = Vector3f(rand.nextFloat() - 0.5f, rand.nextFloat() - 0.5f, rand.nextFloat() - 0.5f)
                // Falls back to the vertical axis when the random vector is too short to
                // normalize.
                if (axis.lengthSquared() < 1.0e-4f) axis.set(0f, 1f, 0f)
                axis.normalize()
                // Starts within the central half of the block on each axis.
                val start = class_243(
                    pos.method_10263() + 0.25 + rand.nextDouble() * 0.5,
                    pos.method_10264() + 0.25 + rand.nextDouble() * 0.5,
                    pos.method_10260() + 0.25 + rand.nextDouble() * 0.5,
                )
                // Pushed 0.22 along the heading with up to 0.15 random sideways jitter, and always
                // thrown upward by 0.12 to 0.40.
                val vel = class_243(
                    pushX * 0.22 + (rand.nextDouble() - 0.5) * 0.30,
                    0.12 + rand.nextDouble() * 0.28,
                    pushZ * 0.22 + (rand.nextDouble() - 0.5) * 0.30,
                )
                debris.add(Debris(start, vel, size,
                    sprite.method_4580(uStart), sprite.method_4570(vStart), sprite.method_4580(uStart + 6f), sprite.method_4570(vStart + 6f),
                    tintR, tintG, tintB, axis, rand.nextFloat() * 6.28f, (rand.nextFloat() - 0.5f) * 0.5f,
                    45 + rand.nextInt(25)))
            }
        }
    }

    private fun burstShards(pos: class_243, count: Int, power: Double) {
        for (i in 0 until count) {
            // The -0.35 offset biases shards upward: vertical components range from -0.35 to 0.65
            // before normalizing.
            val dir = class_243(rand.nextDouble() - 0.5, rand.nextDouble() - 0.35, rand.nextDouble() - 0.5).method_1029()
            val vel = dir.method_1021(power * (0.5 + rand.nextDouble()))
            shards.add(Shard(pos, vel, 0.07f + rand.nextFloat() * 0.14f, (rand.nextFloat() - 0.5f) * 40f, 12 + rand.nextInt(9)))
        }
    }

    fun render(ctx: WorldRenderContext) {
        val frozen = ProjectionRuntime.frozenEntries(true)
        // Skips all GL state changes when nothing is visible.
        if (panels.isEmpty() && streaks.isEmpty() && shards.isEmpty() && rings.isEmpty() && debris.isEmpty() && frozen.isEmpty()) return
        val cam = ctx.camera().method_19326()
        val pt = ctx.tickDelta()
        val poseStack = ctx.matrixStack()

        poseStack.method_22903()
        try {
            // Shifting by the camera position lets every emitter pass world coordinates directly.
            poseStack.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350)
            val mat = poseStack.method_23760().method_23761()

            RenderSystem.setShader(class_757::method_34540)
            RenderSystem.enableBlend()
            // Additive blending brightens what is behind; depth writes are off so glows do not
            // hide each other, and cull is off so both faces show.
            RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE)
            RenderSystem.depthMask(false)
            RenderSystem.disableCull()
            RenderSystem.enableDepthTest()

            val bb = class_289.method_1348().method_1349()
            // All glow shapes share one buffer of position-and-color quads and go out in a single
            // draw.
            bb.method_1328(class_293.class_5596.field_27382, class_290.field_1576)

            for (p in panels) {
                val t = (p.age + pt) / p.maxAge
                // Alpha falls linearly from 0.85 to 0 over the panel's life.
                val a = ((1f - t) * 0.85f).coerceIn(0f, 1f)
                emitPanel(mat, bb, p.pos, p.yaw, p.tilt, p.w, p.h, a, t)
            }
            for ((entity, data) in frozen) {
                if (!entity.method_5805()) continue
                val c = entity.method_30950(pt).method_1031(0.0, entity.method_17682() * 0.5, 0.0)
                // Frozen entities get a panel sized to them that pulses between 0.30 and 0.80
                // alpha, with a scan line cycling every 10 ticks.
                val pulse = 0.55f + 0.25f * sin((data.age + pt) * 0.55f).toFloat()
                emitPanel(mat, bb, c, data.yaw, 0f, entity.method_17681() + 0.9, entity.method_17682() + 0.55, pulse, ((data.age + pt) % 10f) / 10f)
            }
            for (s in streaks) {
                val t = (s.age + pt) / s.maxAge
                val a = ((1f - t) * 0.75f).coerceIn(0f, 1f)
                // Adds the partial tick's share of velocity so movement looks smooth between
                // ticks.
                val start = s.pos.method_1019(s.vel.method_1021(pt.toDouble()))
                emitStreak(mat, bb, cam, start, s.vel, s.len, a)
            }
            for (sh in shards) {
                val t = (sh.age + pt) / sh.maxAge
                val a = ((1f - t) * 0.9f).coerceIn(0f, 1f)
                emitShard(mat, bb, ctx, sh, pt, a)
            }
            for (r in rings) {
                val t = (r.age + pt) / r.maxAge
                // Radius grows from 0.4 to 13.4 across the ring's life.
                emitRing(mat, bb, r.pos, r.yaw, 0.4 + t * 13.0, ((1f - t) * 0.8f).coerceIn(0f, 1f))
            }

            class_286.method_43433(bb.method_1326())

            // Destruction cubes: textured from the block atlas and tinted per block.
            if (debris.isNotEmpty()) {
                // Debris uses a textured shader, normal alpha blending and back-face culling, so
                // it needs its own buffer and draw.
                RenderSystem.setShader(class_757::method_34543)
                RenderSystem.setShaderTexture(0, class_1723.field_21668)
                RenderSystem.defaultBlendFunc()
                RenderSystem.enableCull()
                bb.method_1328(class_293.class_5596.field_27382, class_290.field_1575)
                val rot = Quaternionf(); val tmp = Vector3f()
                for (d in debris) {
                    val t = (d.age + pt) / d.maxAge
                    // Fade out only during the last quarter of life.
                    val a = if (t > 0.75f) ((1f - t) * 4f).coerceIn(0f, 1f) else 1f
                    // Resting cubes have zero velocity, so they are drawn exactly at pos.
                    val p = if (d.resting) d.pos else d.pos.method_1019(d.vel.method_1021(pt.toDouble()))
                    // The spin is interpolated the same way as position.
                    rot.identity().rotateAxis(d.angle + d.spin * pt, d.axis.x, d.axis.y, d.axis.z)
                    emitDebrisCube(mat, bb, d, p, rot, tmp, a)
                }
                class_286.method_43433(bb.method_1326())
            }

            // Restores the depth, cull and blend state changed above.
            RenderSystem.depthMask(true)
            RenderSystem.enableCull()
            RenderSystem.defaultBlendFunc()
            RenderSystem.disableBlend()
        } finally {
            // Runs even if drawing throws, so the pose stack push always gets its pop.
            poseStack.method_22909()
        }
    }

    /**
     * Builds 24 vertices: each face corner is scaled to half the cube size, rotated and moved to
     * center.
     */
    private fun emitDebrisCube(mat: Matrix4f, bb: class_287, d: Debris, center: class_243, rot: Quaternionf, tmp: Vector3f, alpha: Float) {
        val h = d.size * 0.5f
        // Per face: 4 corners (-1/+1 per axis), u/v slot, and a fixed lighting factor so cubes look lit.
        for (f in 0 until 6) {
            val idx = FACE_CORNERS[f]
            val br = FACE_BRIGHTNESS[f]
            // Corners go out in reverse, so each face winds counter-clockwise seen from outside
            // and back-face culling keeps the faces toward the camera.
            for (v in 3 downTo 0) {
                tmp.set(idx[v * 3] * h, idx[v * 3 + 1] * h, idx[v * 3 + 2] * h)
                rot.transform(tmp)
                // Corners 0 to 3 take UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1), so the sampled
                // window covers each face.
                val u = if (v == 0 || v == 3) d.u0 else d.u1
                val vv = if (v < 2) d.v0 else d.v1
                bb.method_22918(mat, (center.field_1352 + tmp.x).toFloat(), (center.field_1351 + tmp.y).toFloat(), (center.field_1350 + tmp.z).toFloat())
                    .method_22913(u, vv).method_22915(d.tintR * br, d.tintG * br, d.tintB * br, alpha).method_1344()
            }
        }
    }

    // Unit cube faces: 6 × 4 corners given as (x, y, z) signs.
    private val FACE_CORNERS = arrayOf(
        intArrayOf(-1, 1, -1, 1, 1, -1, 1, 1, 1, -1, 1, 1), // top
        intArrayOf(-1, -1, 1, 1, -1, 1, 1, -1, -1, -1, -1, -1), // bottom
        intArrayOf(-1, -1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1), // west
        intArrayOf(1, -1, 1, 1, 1, 1, 1, 1, -1, 1, -1, -1),     // east
        intArrayOf(1, -1, -1, 1, 1, -1, -1, 1, -1, -1, -1, -1), // north
        intArrayOf(-1, -1, 1, -1, 1, 1, 1, 1, 1, 1, -1, 1),     // south
    )
    /**
     * Per-face shade matching FACE_CORNERS order: top full, bottom darkest, sides in between.
     */
    private val FACE_BRIGHTNESS = floatArrayOf(1.0f, 0.55f, 0.8f, 0.8f, 0.7f, 0.7f)

    /**
     * Base color of the panel fill, drawn at 16% of the panel's alpha.
     */
    private const val CR = 0.45f
    private const val CG = 0.85f
    private const val CB = 1.0f

    /**
     * Emits four corners in order with a flat color and no texture, matching the colored quad
     * format.
     */
    private fun quad(mat: Matrix4f, bb: class_287, a: class_243, b: class_243, c: class_243, d: class_243, r: Float, g: Float, bl: Float, al: Float) {
        bb.method_22918(mat, a.field_1352.toFloat(), a.field_1351.toFloat(), a.field_1350.toFloat()).method_22915(r, g, bl, al).method_1344()
        bb.method_22918(mat, b.field_1352.toFloat(), b.field_1351.toFloat(), b.field_1350.toFloat()).method_22915(r, g, bl, al).method_1344()
        bb.method_22918(mat, c.field_1352.toFloat(), c.field_1351.toFloat(), c.field_1350.toFloat()).method_22915(r, g, bl, al).method_1344()
        bb.method_22918(mat, d.field_1352.toFloat(), d.field_1351.toFloat(), d.field_1350.toFloat()).method_22915(r, g, bl, al).method_1344()
    }

    private fun emitPanel(mat: Matrix4f, bb: class_287, center: class_243, yawDeg: Float, tiltDeg: Float, w: Double, h: Double, alpha: Float, scan: Float) {
        val yaw = Math.toRadians(yawDeg.toDouble())
        val tilt = Math.toRadians(tiltDeg.toDouble())
        val right = class_243(cos(yaw), 0.0, sin(yaw))
        val fwd = class_243(-sin(yaw), 0.0, cos(yaw))
        // Up tilts toward the forward axis by tiltDeg, so the panel leans with its motion.
        val up = class_243(0.0, cos(tilt), 0.0).method_1019(fwd.method_1021(sin(tilt)))
        val rw = right.method_1021(w / 2.0)
        val uh = up.method_1021(h / 2.0)
        val tl = center.method_1020(rw).method_1019(uh)
        val tr = center.method_1019(rw).method_1019(uh)
        val br = center.method_1019(rw).method_1020(uh)
        val bl = center.method_1020(rw).method_1020(uh)

        quad(mat, bb, tl, tr, br, bl, CR, CG, CB, alpha * 0.16f)

        // Four border strips 0.05 thick run along the edges at 95% of the alpha.
        val bw = 0.05
        val bwR = right.method_1021(bw)
        val bwU = up.method_1021(bw)
        val ba = alpha * 0.95f
        quad(mat, bb, tl, tr, tr.method_1020(bwU), tl.method_1020(bwU), 0.85f, 0.97f, 1f, ba)
        quad(mat, bb, bl.method_1019(bwU), br.method_1019(bwU), br, bl, 0.85f, 0.97f, 1f, ba)
        quad(mat, bb, tl, tl.method_1019(bwR), bl.method_1019(bwR), bl, 0.85f, 0.97f, 1f, ba)
        quad(mat, bb, tr.method_1020(bwR), tr, br, br.method_1020(bwR), 0.85f, 0.97f, 1f, ba)

        // scan 0 puts the glow line at the top edge and 1 at the bottom; the band is 0.06 tall at
        // 45% alpha.
        val y = h / 2.0 - scan * h
        val sc = center.method_1019(up.method_1021(y))
        val glowTl = sc.method_1020(rw).method_1019(up.method_1021(0.03))
        val glowTr = sc.method_1019(rw).method_1019(up.method_1021(0.03))
        val glowBr = sc.method_1019(rw).method_1020(up.method_1021(0.03))
        val glowBl = sc.method_1020(rw).method_1020(up.method_1021(0.03))
        quad(mat, bb, glowTl, glowTr, glowBr, glowBl, 0.9f, 1f, 1f, alpha * 0.45f)
    }

    /**
     * Draws a flat ribbon 0.07 wide from pos back along the velocity by len, turned to face the
     * camera.
     */
    private fun emitStreak(mat: Matrix4f, bb: class_287, cam: class_243, pos: class_243, vel: class_243, len: Double, alpha: Float) {
        if (vel.method_1027() < 1.0e-6) return
        val dir = vel.method_1029()
        val tail = pos.method_1020(dir.method_1021(len))
        val toCam = pos.method_1020(cam)
        var side = dir.method_1036(toCam)
        // The cross product vanishes when the streak points straight at or away from the camera,
        // so nothing is drawn then.
        if (side.method_1027() < 1.0e-6) return
        side = side.method_1029().method_1021(0.035)
        val sA = pos.method_1019(side)
        val sB = pos.method_1020(side)
        val tB = tail.method_1020(side)
        val tA = tail.method_1019(side)
        quad(mat, bb, sA, sB, tB, tA, 0.8f, 0.95f, 1f, alpha)
    }

    /**
     * A flat diamond in the camera's plane, built from the two camera vectors and turned by age
     * times spin degrees.
     */
    private fun emitShard(mat: Matrix4f, bb: class_287, ctx: WorldRenderContext, s: Shard, pt: Float, alpha: Float) {
        val pos = s.pos.method_1019(s.vel.method_1021(pt.toDouble()))
        val up = ctx.camera().method_19336().let { class_243(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }
        val left = ctx.camera().method_35689().let { class_243(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }
        val ang = Math.toRadians(((s.age + pt) * s.spin).toDouble())
        val axA = left.method_1021(cos(ang)).method_1019(up.method_1021(sin(ang))).method_1021(s.size.toDouble())
        // The second axis is shorter, 0.55 of the size, giving the shard its elongated shape.
        val axB = left.method_1021(-sin(ang)).method_1019(up.method_1021(cos(ang))).method_1021(s.size * 0.55)
        val a0 = pos.method_1019(axA); val a1 = pos.method_1019(axB); val a2 = pos.method_1020(axA); val a3 = pos.method_1020(axB)
        quad(mat, bb, a0, a1, a2, a3, 0.75f, 0.93f, 1f, alpha)
    }

    /**
     * Approximates the ring with 28 quads, each a band 0.28 wide just outside radius in the right
     * and up plane.
     */
    private fun emitRing(mat: Matrix4f, bb: class_287, center: class_243, yawDeg: Float, radius: Double, alpha: Float) {
        val yaw = Math.toRadians(yawDeg.toDouble())
        val right = class_243(cos(yaw), 0.0, sin(yaw))
        val up = class_243(0.0, 1.0, 0.0)
        val segs = 28
        val band = 0.28
        for (i in 0 until segs) {
            val a0 = i.toDouble() / segs * Math.PI * 2.0
            val a1 = (i + 1.0) / segs * Math.PI * 2.0
            val d0 = right.method_1021(cos(a0)).method_1019(up.method_1021(sin(a0)))
            val d1 = right.method_1021(cos(a1)).method_1019(up.method_1021(sin(a1)))
            val inner0 = center.method_1019(d0.method_1021(radius))
            val inner1 = center.method_1019(d1.method_1021(radius))
            val outer1 = center.method_1019(d1.method_1021(radius + band))
            val outer0 = center.method_1019(d0.method_1021(radius + band))
            quad(mat, bb, inner0, inner1, outer1, outer0, 0.85f, 0.97f, 1f, alpha)
        }
    }
}
