// Stand-in for Minecraft's renderer: the game renderer's FOV (class_757), a draw context (class_332)
// that paints onto a screen image with java.awt, the matrix stack (class_4587), and a tessellator
// (class_289, class_287, class_286) that draws nothing and counts the quads, per vertex format.
package net.minecraft

import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import kotlin.math.abs
import kotlin.math.min
import org.joml.Matrix4f
import org.joml.Quaternionf

class class_757 {
    /** The player's FOV setting. */
    var fov = 70.0

    /**
     * This returns the setting, or 70, ignoring camera and tickDelta, with none of the changes
     * Minecraft applies for movement, fluids or death.
     */
    fun method_3196(camera: class_4184, tickDelta: Float, useFovSetting: Boolean) = if (useFovSetting) fov else 70.0

    companion object {
        /**
         * These give format names, where Minecraft returns shader programs.
         */
        @JvmStatic fun method_34540(): Any = "position_color"
        @JvmStatic fun method_34543(): Any = "position_tex_color"
    }
}

class class_332(private val image: BufferedImage) {
    private val g = image.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF)
    }
    private val matrices = class_4587()

    private fun pose() {
        val m = matrices.method_23760().method_23761()
        // Only the 2D part of the pose reaches java.awt, so z, rotation out of the screen plane
        // and perspective are dropped, while Minecraft draws with the full matrix.
        g.transform = AffineTransform(m.m00().toDouble(), m.m01().toDouble(), m.m10().toDouble(), m.m11().toDouble(), m.m30().toDouble(), m.m31().toDouble())
    }

    fun method_25294(x1: Int, y1: Int, x2: Int, y2: Int, color: Int) {
        pose()
        g.color = Color(color, true)
        g.fillRect(min(x1, x2), min(y1, y2), abs(x2 - x1), abs(y2 - y1))
    }

    fun method_51433(renderer: class_327, text: String, x: Int, y: Int, color: Int, shadow: Boolean): Int {
        pose()
        g.font = renderer.font
        val baseline = y + g.fontMetrics.ascent
        if (shadow) {
            g.color = Color(((color and 0xFCFCFC) shr 2) or (color and 0xFF000000.toInt()), true)
            g.drawString(text, x + 1, baseline + 1)
        }
        g.color = Color(color, true)
        g.drawString(text, x, baseline)
        return x + g.fontMetrics.stringWidth(text)
    }

    fun method_51421() = image.width
    fun method_51443() = image.height
    fun method_51448() = matrices
}

class class_4587 {
    class Entry(private val matrix: Matrix4f) {
        fun method_23761() = matrix
    }

    private val stack = ArrayDeque(listOf(Entry(Matrix4f())))

    fun method_22903() = stack.addLast(Entry(Matrix4f(stack.last().method_23761())))
    fun method_22909() { stack.removeLast() }
    fun method_46416(x: Float, y: Float, z: Float) { stack.last().method_23761().translate(x, y, z) }
    fun method_22904(x: Double, y: Double, z: Double) = method_46416(x.toFloat(), y.toFloat(), z.toFloat())
    fun method_22907(rotation: Quaternionf) { stack.last().method_23761().rotate(rotation) }
    fun method_23760() = stack.last()
}

fun interface class_7833 {
    fun rotationDegrees(degrees: Float): Quaternionf

    companion object {
        @JvmField val field_40718 = class_7833 { Quaternionf().rotationZ(Math.toRadians(it.toDouble()).toFloat()) }
    }
}

class class_289 {
    private val buffer = class_287()

    fun method_1349() = buffer

    companion object {
        private val INSTANCE = class_289()
        @JvmStatic fun method_1348() = INSTANCE
    }
}

/** The buffer is its own vertex consumer: each vertex ends with method_1344. */
class class_287 {
    class Built(val format: class_293, val vertices: Int)

    private var format: class_293? = null
    private var vertices = 0

    fun method_1328(mode: class_293.class_5596, format: class_293) {
        check(this.format == null) { "already building" }
        this.format = format
        vertices = 0
    }
    fun method_22918(matrix: Matrix4f, x: Float, y: Float, z: Float) = this
    fun method_22915(r: Float, g: Float, b: Float, a: Float) = this
    fun method_22913(u: Float, v: Float) = this
    fun method_1344() { vertices++ }
    fun method_1326() = Built(checkNotNull(format) { "not building" }, vertices).also { format = null }
}

object class_286 {
    /** Quads drawn since the host last cleared it, per vertex format. */
    val quads = LinkedHashMap<String, Int>()

    @JvmStatic fun method_43433(built: class_287.Built) { quads.merge(built.format.name, built.vertices / 4, Int::plus) }
}

class class_293(val name: String) {
    class class_5596 {
        companion object {
            @JvmField val field_27382 = class_5596()
        }
    }
}

object class_290 {
    @JvmField val field_1576 = class_293("position_color")
    @JvmField val field_1575 = class_293("position_tex_color")
}

object class_1723 {
    @JvmField val field_21668 = class_2960("minecraft", "textures/atlas/blocks.png")
}
