package mrhb.unayoa.projection

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.fabric.api.networking.v1.PlayerLookup
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_1309
import net.minecraft.class_1657
import net.minecraft.class_2248
import net.minecraft.class_2338
import net.minecraft.class_243
import net.minecraft.class_2680
import net.minecraft.class_3218
import net.minecraft.class_3222

/**
 * Red de Proyección: registro y envío de paquetes.
 *
 *  C2S: [TogglePayload]          alternar la proyección
 *  S2C: [StatePayload]           activación + momento
 *  S2C: [FreezePayload]          congelar/descongelar interpolación
 *  S2C: [FxPayload]              efectos
 *  S2C: [BlocksPayload]          bloques cortados
 */
object ProjectionNet {

    // Tipos de FxPayload
    const val FX_SHATTER = 0
    /**
     * Every FX_ value must fit the single byte that FxPayload decodes as fxType.
     */
    const val FX_FRAME_BREAK = 1
    const val FX_BOOM = 2
    const val FX_DODGE = 3

    /**
     * Each TYPE must be registered with its codec before any packet of it is sent or received. C2S
     * and S2C use separate registries.
     */
    fun registerPayloads() {
        PayloadTypeRegistry.playC2S().register(TogglePayload.TYPE, TogglePayload.CODEC)
        PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC)
        PayloadTypeRegistry.playS2C().register(FreezePayload.TYPE, FreezePayload.CODEC)
        PayloadTypeRegistry.playS2C().register(FxPayload.TYPE, FxPayload.CODEC)
        PayloadTypeRegistry.playS2C().register(BlocksPayload.TYPE, BlocksPayload.CODEC)
    }

    fun registerServerReceivers() {
        // toggle is queued through server().execute, so it runs as a server task rather than
        // inside the receiver callback.
        ServerPlayNetworking.registerGlobalReceiver(TogglePayload.TYPE) { _, context ->
            context.server().execute { ProjectionManager.toggle(context.player()) }
        }
    }

    /** Quiénes deben enterarse de [subject]: quienes lo ven + él mismo. */
    private fun audience(subject: class_1657): Set<class_3222> {
        // Copying into a HashSet means adding the subject never produces a duplicate send if it is
        // already among the trackers.
        val set = HashSet<class_3222>(PlayerLookup.tracking(subject))
        // Only a class_3222 can be sent packets, so any other subject is left out of its own
        // audience.
        if (subject is class_3222) set += subject
        return set
    }

    private fun statePayload(subject: class_1657): StatePayload {
        val st = ProjectionRuntime.state(subject)
        return StatePayload(subject.method_5628(), st.active, st.momentum)
    }

    /** Difunde el estado a quienes ven al jugador. */
    fun sendState(subject: class_1657) {
        val payload = statePayload(subject)
        audience(subject).forEach { ServerPlayNetworking.send(it, payload) }
    }

    /** Estado a un solo destinatario. */
    fun sendStateTo(subject: class_1657, to: class_3222) =
        ServerPlayNetworking.send(to, statePayload(subject))

    /** Congela o descongela la interpolación de [entity] por [ticks]. */
    fun sendFreeze(entity: class_1309, ticks: Int, yaw: Float) {
        // This follows the same rule as audience(): everyone tracking the entity, plus the entity
        // itself when it is a class_3222.
        val audience = HashSet<class_3222>(PlayerLookup.tracking(entity))
        if (entity is class_3222) audience += entity
        val payload = FreezePayload(entity.method_5628(), ticks, yaw)
        audience.forEach { ServerPlayNetworking.send(it, payload) }
    }

    fun sendFreezeTo(entity: class_1309, ticks: Int, yaw: Float, to: class_3222) =
        ServerPlayNetworking.send(to, FreezePayload(entity.method_5628(), ticks, yaw))

    /** Envía los bloques cortados, con el id de su estado, a los jugadores cercanos a [center]. */
    fun sendBlocks(level: class_3218, center: class_243, yaw: Float, blocks: List<Pair<class_2338, class_2680>>) {
        // When nothing was cut, no packet is sent.
        if (blocks.isEmpty()) return
        // States are turned into int ids here because BlocksPayload carries only ints.
        val payload = BlocksPayload(yaw, blocks.map { (pos, state) -> pos to class_2248.method_9507(state) })
        // Alcance: 80 bloques
        PlayerLookup.around(level, center, 80.0).forEach { ServerPlayNetworking.send(it, payload) }
    }

    /** Lanza un efecto en todos los jugadores cercanos a ese punto. */
    fun sendFx(level: class_3218, pos: class_243, type: Int, yaw: Float) {
        val payload = FxPayload(type, pos.field_1352, pos.field_1351, pos.field_1350, yaw)
        // Alcance: 80 bloques
        PlayerLookup.around(level, pos, 80.0).forEach { ServerPlayNetworking.send(it, payload) }
    }
}
