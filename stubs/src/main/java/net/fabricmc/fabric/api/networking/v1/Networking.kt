// Stand-in for Fabric API's server networking: payload type registries, server receivers and sending,
// tracking events and player lookups. Payloads go through their registered codecs for real.
package net.fabricmc.fabric.api.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_1297
import net.minecraft.class_243
import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_8710
import net.minecraft.class_9139
import net.minecraft.server.MinecraftServer

class PayloadTypeRegistry private constructor(private val side: String) {
    private val codecs = HashMap<class_2960, class_9139<class_2540, class_8710>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : class_8710> register(id: class_8710.class_9154<T>, codec: class_9139<class_2540, T>) =
        check(codecs.putIfAbsent(id.id, codec as class_9139<class_2540, class_8710>) == null) { "$side payload ${id.id} is registered already" }

    /** The host's own: a payload to the bytes that go on the wire, and back. */
    fun encode(payload: class_8710): Pair<class_2960, class_2540> {
        val id = payload.method_56479().id
        val codec = codecs[id] ?: error("$side payload $id is not registered")
        return id to class_2540().also { codec.encode(it, payload) }.flip()
    }

    fun decode(id: class_2960, buf: class_2540): class_8710 {
        val payload = (codecs[id] ?: error("$side payload $id is not registered")).decode(buf)
        check(buf.remaining() == 0) { "$side payload $id left ${buf.remaining()} bytes unread" }
        return payload
    }

    companion object {
        private val C2S = PayloadTypeRegistry("C2S")
        private val S2C = PayloadTypeRegistry("S2C")
        @JvmStatic fun playC2S() = C2S
        @JvmStatic fun playS2C() = S2C
    }
}

object ServerPlayNetworking {
    fun interface PlayPayloadHandler<T : class_8710> {
        fun receive(payload: T, context: Context)
    }

    class Context(private val server: MinecraftServer, private val player: class_3222) {
        fun server() = server
        fun player() = player
    }

    private val receivers = HashMap<class_2960, PlayPayloadHandler<class_8710>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T : class_8710> registerGlobalReceiver(type: class_8710.class_9154<T>, handler: PlayPayloadHandler<T>) =
        receivers.putIfAbsent(type.id, handler as PlayPayloadHandler<class_8710>) == null

    @JvmStatic
    fun send(player: class_3222, payload: class_8710) {
        val (id, buf) = PayloadTypeRegistry.playS2C().encode(payload)
        // Fabric hands the packet to the player's connection; here the local player's bytes join
        // the client's inbound queue, and any other player gets the decoded payload at once in
        // received.
        if (player.local) class_310.method_1551().inbound += id to buf
        else player.received += PayloadTypeRegistry.playS2C().decode(id, buf)
    }

    /** The host's own: a packet that reached the server from [player]. */
    fun receive(server: MinecraftServer, player: class_3222, id: class_2960, buf: class_2540) {
        val payload = PayloadTypeRegistry.playC2S().decode(id, buf)
        receivers[id]?.receive(payload, Context(server, player))
    }
}

object EntityTrackingEvents {
    @JvmField val START_TRACKING = Event<StartTracking>()

    fun interface StartTracking {
        fun onStartTracking(trackedEntity: class_1297, player: class_3222)
    }
}

object PlayerLookup {
    @JvmStatic fun tracking(entity: class_1297): Collection<class_3222> = entity.trackers.toList()

    @JvmStatic fun around(world: class_3218, pos: class_243, radius: Double): Collection<class_3222> =
        world.method_18456().filterIsInstance<class_3222>().filter { it.method_19538().method_1020(pos).method_1027() <= radius * radius }
}
