// Stand-in for Minecraft's blocks and block states (class_2248, class_2246, class_2680, class_3610,
// class_2498), with the host's own few block kinds: one of each sort that ProjectionManager tells apart.
package net.minecraft

class class_2248(val name: String, val hardness: Float, val fluid: Boolean = false, val blockEntity: Boolean = false, val tint: Int = -1) {
    /**
     * This stub has one state per block, where Minecraft has one for each mix of a block's
     * properties, so method_9507 numbers blocks in the order they were made.
     */
    private val state = class_2680(this)

    init { STATES += state }

    fun method_9564() = state

    companion object {
        private val STATES = ArrayList<class_2680>()
        @JvmStatic fun method_9507(state: class_2680) = STATES.indexOf(state)
        @JvmStatic fun method_9531(id: Int) = STATES[id]
        fun byName(name: String) = class_2246.run { STATES }.map { it.block }.firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("no block '$name' (${STATES.joinToString { it.block.name }})")
    }
}

object class_2246 {
    @JvmField val field_10124 = class_2248("air", 0f)
    val GRASS = class_2248("grass", 0.6f, tint = 0x79C05A)
    val GLASS = class_2248("glass", 0.3f)
    val STONE = class_2248("stone", 1.5f)
    val OBSIDIAN = class_2248("obsidian", 50f)
    val BEDROCK = class_2248("bedrock", -1f)
    val KELP = class_2248("kelp", 0f, fluid = true)
    val CHEST = class_2248("chest", 2.5f, blockEntity = true)
}

class class_2680(val block: class_2248) {
    fun method_26215() = block === class_2246.field_10124
    fun method_26227() = class_3610(!block.fluid)
    fun method_26214(world: class_1937, pos: class_2338) = block.hardness
    fun method_31709() = block.blockEntity
    fun method_26231() = class_2498(class_3414("block.${block.name}.break"))
}

class class_3610(private val empty: Boolean) {
    fun method_15769() = empty
}

class class_2498(private val breakSound: class_3414) {
    fun method_10595() = breakSound
}
