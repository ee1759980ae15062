/*
 * Tells clients which entity should have its interpolation frozen, for how many ticks and at what
 * yaw. The codec writes the entity id, the ticks and the yaw in that order.
 */
package mrhb.unayoa.projection

import mrhb.unayoa.UNayoa
import net.minecraft.class_2540
import net.minecraft.class_8710
import net.minecraft.class_9139

/** S2C: congela o descongela la interpolación de una entidad. */
class FreezePayload(val entityId: Int, val ticks: Int, val yaw: Float) : class_8710 {

    override fun method_56479(): class_8710.class_9154<FreezePayload> = TYPE

    companion object {
        val TYPE = class_8710.class_9154<FreezePayload>(UNayoa.id("freeze"))

        val CODEC: class_9139<class_2540, FreezePayload> = object : class_9139<class_2540, FreezePayload> {
            // Kotlin evaluates constructor arguments left to right, so these reads take the id,
            // then the ticks, then the yaw, in the order encode wrote them.
            override fun decode(buf: class_2540): FreezePayload =
                FreezePayload(buf.method_10816(), buf.method_10816(), buf.readFloat())

            override fun encode(buf: class_2540, value: FreezePayload) {
                buf.method_10804(value.entityId)
                buf.method_10804(value.ticks)
                buf.method_52941(value.yaw)
            }
        }
    }
}
