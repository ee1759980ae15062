/*
 * Runs the client half of projection: a key press asks the server for a toggle, incoming payloads
 * update the shared runtime state of players and frozen mobs or spawn effects, and each client
 * tick advances effects and then moves the local player in discrete jumps. The step cadence reads
 * the momentum that the state receiver stores, so stepping only starts once the server has
 * reported this player as active. HUD and world drawing go to ProjectionHud and ClientFx, and
 * effects are cleared on disconnect.
 */
package mrhb.unayoa.client

import mrhb.unayoa.projection.BlocksPayload
import mrhb.unayoa.projection.FreezeData
import mrhb.unayoa.projection.FreezePayload
import mrhb.unayoa.projection.FxPayload
import mrhb.unayoa.projection.ProjectionRuntime
import mrhb.unayoa.projection.StatePayload
import mrhb.unayoa.projection.TogglePayload

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents
import net.minecraft.class_1309
import net.minecraft.class_1657
import net.minecraft.class_243
import net.minecraft.class_304
import net.minecraft.class_3417
import net.minecraft.class_3419
import net.minecraft.class_3675
import net.minecraft.class_746

import org.lwjgl.glfw.GLFW

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Client side of Projection Sorcery: toggle key, payload receivers,
 * frame-stepping movement, HUD and world effects.
 */
@Environment(EnvType.CLIENT)
object UNayoaClient : ClientModInitializer {

    /**
     * Counts ticks waited since the last jump. It lasts across client ticks and is zeroed after
     * each jump and whenever movement input stops, but an early return before the input check
     * leaves it unchanged.
     */
    private var stepTimer = 0

    private val PROJECTION_KEY: class_304 = KeyBindingHelper.registerKeyBinding(
        class_304("key.u-nayoa.projection", class_3675.class_307.field_1668, GLFW.GLFW_KEY_R, "category.u-nayoa")
    )

    override fun onInitializeClient() {
        registerReceivers()

        ClientTickEvents.END_CLIENT_TICK.register { client ->
            // Toggle key → ask the server to flip our state.
            while (PROJECTION_KEY.method_1436()) {
                // The loop drains every queued press, so two presses in one tick send two toggles;
                // presses made with no local player are used up without sending anything.
                if (client.field_1724 != null) ClientPlayNetworking.send(TogglePayload())
            }
            ClientFx.tick(client)
            // Stepping runs after the effects tick, once per client tick, and only when a local
            // player exists.
            client.field_1724?.let { applyFrameStepping(it) }
        }

        // Projection HUD overlay.
        HudRenderCallback.EVENT.register { drawContext, tickCounter ->
            ProjectionHud.render(drawContext, tickCounter.method_60637(false))
        }

        // World-space projection effects.
        WorldRenderEvents.AFTER_TRANSLUCENT.register { ctx -> ClientFx.render(ctx) }

        ClientPlayConnectionEvents.DISCONNECT.register { _, _ -> ClientFx.clear() }
    }

    private fun registerReceivers() {
        // If there is no world, or the id does not resolve to a player, the payload is dropped.
        ClientPlayNetworking.registerGlobalReceiver(StatePayload.TYPE) { payload, ctx ->
            val e = ctx.client().field_1687?.method_8469(payload.entityId)
            if (e is class_1657) {
                ProjectionRuntime.state(e).apply {
                    active = payload.active
                    momentum = payload.momentum
                }
            }
        }
        ClientPlayNetworking.registerGlobalReceiver(FreezePayload.TYPE) { payload, ctx ->
            val e = ctx.client().field_1687?.method_8469(payload.entityId)
            if (e is class_1309) {
                // A tick count of zero or less clears the freeze, so the same payload both starts
                // and ends it.
                if (payload.ticks <= 0) ProjectionRuntime.setFrozen(e, null)
                else ProjectionRuntime.setFrozen(e, FreezeData(payload.ticks, payload.yaw))
            }
        }
        ClientPlayNetworking.registerGlobalReceiver(FxPayload.TYPE) { payload, _ ->
            ClientFx.spawnFx(payload.fxType, class_243(payload.x, payload.y, payload.z), payload.yaw)
        }
        ClientPlayNetworking.registerGlobalReceiver(BlocksPayload.TYPE) { payload, _ ->
            ClientFx.spawnBlockDebris(payload.blocks, payload.yaw)
        }
    }

    /**
     * Frame-stepping movement while projecting: the player waits a number of ticks,
     * then jumps one stride ahead. Higher momentum shortens the wait and lengthens the stride.
     */
    private fun applyFrameStepping(player: class_746) {
        val st = ProjectionRuntime.peek(player) ?: return
        if (!st.active) return
        if (player.method_7325() || player.method_6128() || player.method_5854() != null ||
            player.method_31549().field_7479 || player.method_5681() || player.method_6113()
        ) return

        val vel = player.method_18798()
        val strafe = player.field_3913.field_3907.toDouble()
        val forward = player.field_3913.field_3905.toDouble()
        // A squared input length below 0.01 means any input shorter than 0.1 counts as none.
        if (strafe * strafe + forward * forward < 0.01) {
            // No input: stop horizontal motion and reset the step timer.
            player.method_18800(0.0, vel.field_1351, 0.0)
            stepTimer = 0
            return
        }

        val invLen = 1.0 / sqrt(strafe * strafe + forward * forward)
        val yawRad = Math.toRadians(player.method_36454().toDouble())
        val sinY = sin(yawRad)
        val cosY = cos(yawRad)
        // Rotates the normalized input by yaw. At yaw 0 with pure forward input, dirX is 0 and
        // dirZ is 1, so the step goes along +Z.
        val dirX = (strafe * cosY - forward * sinY) * invLen
        val dirZ = (forward * cosY + strafe * sinY) * invLen

        // Cadence: dwell between frames shrinks with momentum; stride grows with it.
        val dwell = maxOf(1.0, 9.0 * 0.78.pow(st.momentum.toDouble())).toInt()
        val stride = 0.7 * 1.082.pow(st.momentum.toDouble())

        stepTimer += 1
        // With a dwell of 1 the timer reaches the dwell on every tick, so a jump happens each
        // tick. Between jumps only horizontal velocity is zeroed and the vertical part is kept.
        if (stepTimer < dwell) {
            player.method_18800(0.0, vel.field_1351, 0.0)
            return
        }
        stepTimer = 0

        // One frame: move a stride ahead, stepping up 1.05 blocks when blocked and there is room above.
        val nx = player.method_23317() + dirX * stride
        var ny = player.method_23318()
        val nz = player.method_23321() + dirZ * stride
        val world = player.method_37908()
        // The probe is the current bounding box shifted by the same offset as the target position.
        val probe = player.method_5829().method_989(nx - player.method_23317(), 0.0, nz - player.method_23321())
        if (!world.method_8587(player, probe)) {
            if (world.method_8587(player, probe.method_989(0.0, 1.05, 0.0))) ny += 1.05
        }
        player.method_5814(nx, ny, nz)
        // Keep a little horizontal velocity along the step direction.
        player.method_18800(dirX * 0.22, vel.field_1351, dirZ * 0.22)
        player.method_5728(true)

        // Step sound, skipped once steps happen every tick.
        if (dwell > 1) {
            // The sound plays at the player's new position, and its pitch rises by 0.02 per
            // momentum point.
            world.method_8486(
                player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_15204.comp_349(), class_3419.field_15248,
                0.50f, 1.7f + st.momentum * 0.020f, false
            )
        }
    }
}
