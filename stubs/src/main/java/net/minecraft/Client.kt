// Stand-in for Minecraft's client (class_310) and what the mod reads from it: options, text renderer,
// block models and sprites, block colours, key bindings, the render tick counter and the camera.
package net.minecraft

import java.awt.Font
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.server.MinecraftServer
import org.joml.Vector3f

class class_310 {
    @JvmField var field_1724: class_746? = null
    @JvmField var field_1687: class_638? = null
    @JvmField val field_1690 = class_315()
    @JvmField val field_1772 = class_327()
    /** Packets on their way from the server to this client. */
    val inbound = ArrayDeque<Pair<class_2960, class_2540>>()
    var server: MinecraftServer? = null

    init { instance = this }

    fun method_1541() = class_776()
    fun method_1505() = class_324()

    companion object {
        private lateinit var instance: class_310
        @JvmStatic fun method_1551() = instance
    }
}

class class_315 {
    @JvmField var field_1842 = false
}

class class_327 {
    val font = Font(Font.SANS_SERIF, Font.PLAIN, 9)
}

class class_776 {
    fun method_3349(state: class_2680) = class_1087(state)
}

class class_1087(private val state: class_2680) {
    fun method_4711() = class_1058(class_2248.method_9507(state))
}

/** A block's 16x16 sprite, one cell of a 16x16 atlas. */
class class_1058(private val index: Int) {
    fun method_4580(u: Float) = (index % 16 + u / 16f) / 16f
    fun method_4570(v: Float) = (index / 16 + v / 16f) / 16f
}

class class_324 {
    fun method_1697(state: class_2680, world: class_1937?, pos: class_2338?, tintIndex: Int) = state.block.tint
}

class class_304(translationKey: String, type: class_3675.class_307, private val code: Int, category: String) {
    private var presses = 0

    init { ALL += this }

    fun method_1436() = (presses > 0).also { if (it) presses-- }

    companion object {
        private val ALL = ArrayList<class_304>()
        /** The keyboard: a key press counts once on every binding of that key. */
        fun press(code: Int) = ALL.filter { it.code == code }.forEach { it.presses++ }
    }
}

class class_3675 {
    class class_307 {
        companion object {
            @JvmField val field_1668 = class_307()
        }
    }
}

class class_9779(private val tickDelta: Float) {
    fun method_60637(ignoreFreeze: Boolean) = tickDelta
}

class class_4184(private val pos: class_243, private val yaw: Float) {
    fun method_19326() = pos
    fun method_19336() = Vector3f(0f, 1f, 0f)
    fun method_35689() = Math.toRadians(yaw.toDouble()).let { Vector3f(cos(it).toFloat(), 0f, sin(it).toFloat()) }
}
