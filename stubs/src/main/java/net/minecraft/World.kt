// Stand-in for Minecraft's worlds (class_1937, the server's class_3218 and the client's class_638):
// blocks over a flat grass floor (every y below 0), entities by id, and a record of the sounds played.
package net.minecraft

import net.minecraft.server.MinecraftServer

abstract class class_1937(@JvmField val field_9236: Boolean) {
    val blocks = HashMap<class_2338, class_2680>()
    val entities = LinkedHashMap<Int, class_1297>()
    val sounds = ArrayList<String>()

    fun method_8320(pos: class_2338): class_2680 =
        blocks[pos] ?: (if (pos.method_10264() < 0) class_2246.GRASS else class_2246.field_10124).method_9564()

    open fun method_8652(pos: class_2338, state: class_2680, flags: Int): Boolean {
        blocks[pos] = state
        return true
    }

    /** Every non-air block is a full cube. */
    fun method_8587(entity: class_1297?, box: class_238) = box.blocks().all { method_8320(it).method_26215() }

    fun method_8335(except: class_1297?, box: class_238): List<class_1297> =
        entities.values.filter { it !== except && !it.method_31481() && it.method_5829().intersects(box) }

    fun method_8469(id: Int) = entities[id]

    fun method_18456(): List<class_1657> = entities.values.filterIsInstance<class_1657>()

    fun method_43128(except: class_1657?, x: Double, y: Double, z: Double, sound: class_3414, category: class_3419, volume: Float, pitch: Float) {
        sounds += "$sound@${class_243(x, y, z)}"
    }

    fun method_8486(x: Double, y: Double, z: Double, sound: class_3414, category: class_3419, volume: Float, pitch: Float, useDistance: Boolean) =
        method_43128(null, x, y, z, sound, category, volume, pitch)

    fun add(entity: class_1297) { entities[entity.method_5628()] = entity }
}

/** The server's world; its blocks are mirrored into the client's world as they are set. */
class class_3218(val server: MinecraftServer, private val mirror: class_638) : class_1937(false) {
    override fun method_8652(pos: class_2338, state: class_2680, flags: Int) =
        super.method_8652(pos, state, flags).also { mirror.method_8652(pos, state, flags) }
}

class class_638 : class_1937(true)
