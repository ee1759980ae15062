// Stand-in for Fabric API's rendering events: the HUD callback and the world render event with its context.
package net.fabricmc.fabric.api.client.rendering.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_332
import net.minecraft.class_4184
import net.minecraft.class_4587
import net.minecraft.class_9779

fun interface HudRenderCallback {
    fun onHudRender(drawContext: class_332, tickCounter: class_9779)

    companion object {
        @JvmField val EVENT = Event<HudRenderCallback>()
    }
}

object WorldRenderEvents {
    @JvmField val AFTER_TRANSLUCENT = Event<AfterTranslucent>()

    fun interface AfterTranslucent {
        fun afterTranslucent(context: WorldRenderContext)
    }
}

class WorldRenderContext(private val camera: class_4184, private val tickDelta: Float, private val matrices: class_4587) {
    fun camera() = camera
    fun tickDelta() = tickDelta
    fun matrixStack() = matrices
}
