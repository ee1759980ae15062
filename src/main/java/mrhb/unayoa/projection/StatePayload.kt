/*
 * Reports one player's projection state to clients: the entity id, whether projection is active,
 * and the momentum. ProjectionNet fills it from ProjectionRuntime's state and sends it to every
 * tracking player plus the subject.
 */
package mrhb.unayoa.projection

import mrhb.unayoa.UNayoa
import net.minecraft.class_2540
import net.minecraft.class_8710
import net.minecraft.class_9139

/** S2C: estado de proyección de un jugador (broadcast a quien lo ve). */
class StatePayload(val entityId: Int, val active: Boolean, val momentum: Int) : class_8710 {

    override fun method_56479(): class_8710.class_9154<StatePayload> = TYPE

    companion object {
        val TYPE = class_8710.class_9154<StatePayload>(UNayoa.id("state"))

        val CODEC: class_9139<class_2540, StatePayload> = object : class_9139<class_2540, StatePayload> {
            override fun decode(buf: class_2540): StatePayload =
                StatePayload(buf.method_10816(), buf.readBoolean(), buf.method_10816())

            override fun encode(buf: class_2540, value: StatePayload) {
                buf.method_10804(value.entityId)
                buf.method_52964(value.active)
                buf.method_10804(value.momentum)
            }
        }
    }
}
