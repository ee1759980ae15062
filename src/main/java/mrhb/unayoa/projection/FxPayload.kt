/*
 * Describes a one-off visual effect: a type code, a world position and a yaw. ProjectionNet builds
 * it and sends it to players within 80 blocks of the point, and the codec carries it to the
 * client.
 */
package mrhb.unayoa.projection

import mrhb.unayoa.UNayoa
import net.minecraft.class_2540
import net.minecraft.class_8710
import net.minecraft.class_9139

/** S2C: lanza un efecto visual puntual en [x] [y] [z]. */
class FxPayload(val fxType: Int, val x: Double, val y: Double, val z: Double, val yaw: Float)
    : class_8710 {

    override fun method_56479(): class_8710.class_9154<FxPayload> = TYPE

    companion object {
        val TYPE = class_8710.class_9154<FxPayload>(UNayoa.id("fx"))

        val CODEC: class_9139<class_2540, FxPayload> = object : class_9139<class_2540, FxPayload> {
            override fun decode(buf: class_2540): FxPayload =
                FxPayload(buf.readByte().toInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat())

            override fun encode(buf: class_2540, value: FxPayload) {
                buf.method_52997(value.fxType)
                buf.method_52940(value.x); buf.method_52940(value.y); buf.method_52940(value.z)
                buf.method_52941(value.yaw)
            }
        }
    }
}
