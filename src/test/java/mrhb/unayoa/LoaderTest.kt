package mrhb.unayoa

import mrhb.unayoa.projection.BlocksPayload
import mrhb.unayoa.projection.FreezePayload
import mrhb.unayoa.projection.FxPayload
import mrhb.unayoa.projection.StatePayload
import mrhb.unayoa.projection.TogglePayload
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.event.player.AttackEntityCallback
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_1297
import net.minecraft.class_1657
import net.minecraft.class_757
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoaderTest : GameHarness() {
    @Test
    fun `fabric_mod_json initializes the mod and its three mixins apply`() {
        PayloadTypeRegistry.playC2S().encode(TogglePayload())
        listOf(StatePayload(0, true, 1), FreezePayload(0, 20, 0f), FxPayload(0, 0.0, 0.0, 0.0, 0f), BlocksPayload(0f, emptyList()))
            .forEach { PayloadTypeRegistry.playS2C().encode(it) }
        // registerGlobalReceiver returns false when the id already has a receiver, so false here
        // proves the mod registered one.
        assertFalse(ServerPlayNetworking.registerGlobalReceiver(TogglePayload.TYPE) { _, _ -> })
        val events = listOf(ServerTickEvents.END_SERVER_TICK, AttackEntityCallback.EVENT, EntityTrackingEvents.START_TRACKING,
            ClientTickEvents.END_CLIENT_TICK, HudRenderCallback.EVENT, WorldRenderEvents.AFTER_TRANSLUCENT, ClientPlayConnectionEvents.DISCONNECT)
        // Exactly one each: registering twice would give 2 and run the handler twice per event.
        assertEquals(List(7) { 1 }, events.map { it.listeners.size })
        for ((target, handler) in listOf(class_1297::class.java to "phaseThroughBlocks", class_1657::class.java to "framesIgnorePhysics", class_757::class.java to "projectionFov"))
            // Only the end of the method name is matched, so any prefix the mixin adds before
            // unayoa$ does not matter.
            assertTrue(target.declaredMethods.any { it.name.endsWith("unayoa\$$handler") }, handler)
    }
}
