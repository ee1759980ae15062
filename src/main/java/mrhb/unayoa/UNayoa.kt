package mrhb.unayoa

import mrhb.unayoa.projection.ProjectionManager
import mrhb.unayoa.projection.ProjectionNet
import mrhb.unayoa.projection.ProjectionRuntime

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.event.player.AttackEntityCallback
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents
import net.minecraft.class_1269
import net.minecraft.class_1309
import net.minecraft.class_1657
import net.minecraft.class_2960
import net.minecraft.class_3222

import org.slf4j.LoggerFactory

/**
 * Projection Sorcery entry point: registers payloads, server ticking,
 * freezing and shattering on attack, and state sync for tracking players.
 */
object UNayoa : ModInitializer {

    const val MOD_ID = "u-nayoa"

    private val LOGGER = LoggerFactory.getLogger(MOD_ID)

    fun id(path: String): class_2960 = class_2960.method_60655(MOD_ID, path)

    override fun onInitialize() {
        // Payload types are registered before the receivers that reference them, so this order
        // must stay.
        ProjectionNet.registerPayloads()
        ProjectionNet.registerServerReceivers()

        // Server-side projection upkeep each tick.
        ServerTickEvents.END_SERVER_TICK.register { server -> ProjectionManager.serverTick(server) }

        // While projecting: punching a frozen mob shatters it, punching a living mob
        // with an empty main hand freezes it.
        AttackEntityCallback.EVENT.register { player, world, _, entity, _ ->
            if (world.field_9236) return@register class_1269.field_5811
            if (entity !is class_1309 || !entity.method_5805()) return@register class_1269.field_5811
            // A null state is handled the same as an inactive one, so non-projecting attackers
            // fall through untouched.
            val st = ProjectionRuntime.peek(player)
            if (st == null || !st.active) return@register class_1269.field_5811

            // Already frozen → shatter.
            if (ProjectionRuntime.getFrozen(entity) != null) {
                // The shatter check comes before the hand check, so a frozen mob shatters even
                // when the attacker holds an item. It is also never frozen a second time.
                ProjectionManager.shatter(player as class_3222, entity)
                return@register class_1269.field_5812
            }
            // Empty hand while projecting → freeze.
            if (player.method_6047().method_7960()) {
                // Freeze lasts 20 ticks and stores the attacker's yaw, which is sent on to
                // observers with the freeze.
                ProjectionManager.freeze(entity, ProjectionManager.FREEZE_TICKS, player.method_36454())
                return@register class_1269.field_5812
            }
            // A held item on an unfrozen mob gets the same result as the non-projecting paths.
            class_1269.field_5811
        }

        // Sync newly tracking observers with each caster's projection state and any frozen mob.
        EntityTrackingEvents.START_TRACKING.register { entity, observer ->
            if (entity is class_1657) {
                val st = ProjectionRuntime.peek(entity)
                if (st != null && st.active) ProjectionNet.sendStateTo(entity, observer)
            }
            // This is a separate check, not an else, so an entity matching both types gets both
            // the state and the freeze sync.
            if (entity is class_1309) {
                ProjectionRuntime.getFrozen(entity)?.let {
                    ProjectionNet.sendFreezeTo(entity, it.ticksLeft, it.yaw, observer)
                }
            }
        }

        LOGGER.info("Projection Sorcery loaded — 24 frames per second.")
    }
}
