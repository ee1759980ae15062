// Stand-in for Fabric API's server tick event.
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.server.MinecraftServer

object ServerTickEvents {
    @JvmField val END_SERVER_TICK = Event<EndTick>()

    fun interface EndTick {
        fun onEndTick(server: MinecraftServer)
    }
}
