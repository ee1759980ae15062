// Stand-in for Fabric API's client networking: sending to the integrated server, client receivers and
// the disconnect event.
package net.fabricmc.fabric.api.client.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_8710

object ClientPlayNetworking {
    fun interface PlayPayloadHandler<T : class_8710> {
        fun receive(payload: T, context: Context)
    }

    class Context(private val client: class_310) {
        fun client() = client
    }

    private val receivers = HashMap<class_2960, PlayPayloadHandler<class_8710>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T : class_8710> registerGlobalReceiver(type: class_8710.class_9154<T>, handler: PlayPayloadHandler<T>) =
        receivers.putIfAbsent(type.id, handler as PlayPayloadHandler<class_8710>) == null

    @JvmStatic
    fun send(payload: class_8710) {
        val server = checkNotNull(class_310.method_1551().server) { "not connected" }
        val (id, buf) = PayloadTypeRegistry.playC2S().encode(payload)
        server.inbound += Triple(server.method_3760().method_14571().first { it.local }, id, buf)
    }

    /** The host's own: a packet that reached the client. */
    fun receive(client: class_310, id: class_2960, buf: class_2540): class_8710 {
        val payload = PayloadTypeRegistry.playS2C().decode(id, buf)
        receivers[id]?.receive(payload, Context(client))
        return payload
    }
}

object ClientPlayConnectionEvents {
    @JvmField val DISCONNECT = Event<Disconnect>()

    fun interface Disconnect {
        /** The stand-in has no network handler: it is null. */
        fun onPlayDisconnect(handler: Any?, client: class_310)
    }
}
