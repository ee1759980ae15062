/*
 * Carries a yaw and a list of block positions, each with an integer state id, from server to
 * client, using a hand-written codec registered under TYPE. Encode writes the yaw, then the list
 * size, then each position followed by its id. Decode must read the fields in exactly that order.
 */
package mrhb.unayoa.projection

import mrhb.unayoa.UNayoa
import net.minecraft.class_2338
import net.minecraft.class_2540
import net.minecraft.class_8710
import net.minecraft.class_9139

/**
 * S2C: trozo de terreno cortado. [blocks] trae cada posición con el
 * id de su estado de bloque.
 */
class BlocksPayload(val yaw: Float, val blocks: List<Pair<class_2338, Int>>) :
    class_8710 {

    override fun method_56479(): class_8710.class_9154<BlocksPayload> = TYPE

    companion object {
        val TYPE = class_8710.class_9154<BlocksPayload>(UNayoa.id("blocks"))

        val CODEC: class_9139<class_2540, BlocksPayload> = object : class_9139<class_2540, BlocksPayload> {
            override fun decode(buf: class_2540): BlocksPayload {
                val yaw = buf.readFloat()
                val count = buf.method_10816()
                // The count read from the buffer sets the list's initial capacity; a count of zero
                // gives an empty list, so the payload carries only the yaw.
                val blocks = ArrayList<Pair<class_2338, Int>>(count)
                repeat(count) {
                    blocks += buf.method_10811() to buf.method_10816()
                }
                return BlocksPayload(yaw, blocks)
            }

            override fun encode(buf: class_2540, value: BlocksPayload) {
                buf.method_52941(value.yaw)
                buf.method_10804(value.blocks.size)
                for ((pos, stateId) in value.blocks) {
                    buf.method_10807(pos)
                    buf.method_10804(stateId)
                }
            }
        }
    }
}
