/*
 * Draws a client-side overlay each frame from two sources: the effect values from ClientFx and the
 * player's projection state from ProjectionRuntime. The screen-wide effects come first: speed
 * lines, vignette and a fading white flash. They draw whether or not projection is active. The
 * panel in the lower-left corner only appears while the peeked state is active. It shows a cell
 * strip filled up to the current momentum, a speed readout, a cycling frame counter and a blinking
 * marker at full momentum. Every shape is a filled rect or a text draw on the passed-in context.
 */
package mrhb.unayoa.client

import kotlin.math.sin

import mrhb.unayoa.projection.ProjectionRuntime

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_7833

/**
 * The projection HUD: a bracketed 24-frame momentum strip, a live speedometer, a blinking "MAX" state,
 * speed lines and an edge vignette — all drawn as flat filled rects.
 */
@Environment(EnvType.CLIENT)
object ProjectionHud {

    /**
     * The hex literals exceed Int range, so toInt keeps the same ARGB bits as a negative Int.
     */
    private const val CYAN = 0xFF73D9FF.toInt()
    private const val WHITE = 0xFFEAF9FF.toInt()
    private const val DIM = 0x5573D9FF

    fun render(g: class_332, tickDelta: Float) {
        val mc = class_310.method_1551()
        val p = mc.field_1724 ?: return
        if (mc.field_1690.field_1842) return

        val intensity = ClientFx.intensity(tickDelta)
        if (intensity > 0.06f) {
            drawSpeedLines(g, intensity, p.field_6012 + tickDelta)
            drawVignette(g, intensity)
        }
        if (ClientFx.boomFlash > 0) {
            // White sonic-boom flash, fading over 6 ticks
            val a = ((ClientFx.boomFlash - tickDelta) / 6f * 0.35f).coerceIn(0f, 1f)
            // The alpha is scaled to 0..255 and shifted into the top byte over a fixed RGB.
            g.method_25294(0, 0, g.method_51421(), g.method_51443(), ((a * 255).toInt() shl 24) or 0x00EAF9FF)
        }

        val state = ProjectionRuntime.peek(p)
        // Everything below needs an active state; the effects above are drawn regardless.
        if (state == null || !state.active) return

        val font = mc.field_1772
        val x = 10
        var y = g.method_51443() - 82

        // Label + tag
        g.method_51433(font, "\u6295\u5c04\u546a\u6cd5", x, y, CYAN, true)
        g.method_51433(font, "PROJECTION SORCERY", x + 34, y + 1, WHITE, true)
        y += 12

        // ── 24-frame momentum strip ──
        val cellW = 5
        // One 5-pixel cell per momentum step, plus 2 pixels of padding for the backing rect.
        val stripW = ProjectionRuntime.MAX_MOMENTUM * cellW + 2
        g.method_25294(x - 2, y - 2, x + stripW, y + 12, 0x88000000.toInt())
        for (i in 0 until ProjectionRuntime.MAX_MOMENTUM) {
            val cx = x + i * cellW
            g.method_25294(cx + 1, y - 1, cx + 3, y, 0xFF223038.toInt())
            g.method_25294(cx + 1, y + 10, cx + 3, y + 11, 0xFF223038.toInt())
        }
        for (i in 0 until ProjectionRuntime.MAX_MOMENTUM) {
            val cx = x + i * cellW
            if (i < state.momentum) {
                // The colour ramps across the strip: cell 0 gives red 69 and green 184, cell 23
                // gives red 234 and green 249, and blue stays 0xFF.
                val f = i / 23f
                val r = (69 + 165 * f).toInt()
                val gr = (184 + 65 * f).toInt()
                val col = (0xFF shl 24) or (r shl 16) or (gr shl 8) or 0xFF
                g.method_25294(cx + 1, y + 1, cx + cellW - 1, y + 9, col)
            } else {
                g.method_25294(cx + 1, y + 1, cx + cellW - 1, y + 9, 0x3373D9FF)
            }
        }
        y += 15

        // ── Numeric readout: km/h + 24fps frame epoch ──
        val speedText = "%.0f km/h".format(ClientFx.displaySpeed)
        g.method_51433(font, speedText, x, y, WHITE, true)
        // Converts 20-tick time to a 24-per-second count in 1..24; for example, tick 30 gives 36 %
        // 24 + 1 = 13.
        val frame = (p.field_6012 * 24 / 20 % 24) + 1 // pseudo frame of the 24fps world clock
        val frameText = "F %02d/24".format(frame)
        g.method_51433(font, frameText, x + 64, y, CYAN, true)
        if (state.momentum >= ProjectionRuntime.MAX_MOMENTUM) {
            // Toggles every 4 ticks, so the text shows for 4 ticks and hides for 4.
            val blink = (p.field_6012 / 4) % 2 == 0
            if (blink) g.method_51433(font, "MAX FRAMES", x + 120, y, 0xFFFFD37A.toInt(), true)
        }
    }

    /** Radial bars around the screen center. */
    private fun drawSpeedLines(g: class_332, intensity: Float, time: Float) {
        val w = g.method_51421(); val h = g.method_51443()
        val cx = w / 2f; val cy = h / 2f
        // Half the screen diagonal, so bars can reach the corners.
        val maxR = (kotlin.math.sqrt((w * w + h * h).toDouble()) / 2.0).toFloat()
        val count = 22
        val pose = g.method_51448()
        for (i in 0 until count) {
            val seed = i * 37
            // Flicker lies in 0..1, and each bar gets its own rate and phase from its seed; bars
            // below 0.35 are skipped this frame.
            val flicker = 0.5f + 0.5f * sin(time * (0.55f + seed % 7 * 0.06f) + seed)
            if (flicker < 0.35f) continue
            val a = (intensity * 0.5f * flicker).coerceIn(0f, 1f)
            if (a < 0.03f) continue
            val angle = i * (360f / count) + sin(time * 0.11f + seed) * 5f
            val inner = maxR * (0.62f - intensity * 0.22f + seed % 5 * 0.035f)
            val len = maxR * (0.16f + intensity * 0.22f) * flicker
            val halfW = 0.7f + (seed % 3) * 0.5f
            pose.method_22903()
            // The rect is drawn after moving to the centre and rotating by angle, so it runs
            // outward along local y from inner to inner + len.
            pose.method_46416(cx, cy, 0f)
            pose.method_22907(class_7833.field_40718.rotationDegrees(angle))
            g.method_25294(-halfW.toInt() - 1, inner.toInt(), halfW.toInt() + 1, (inner + len).toInt(),
                ((a * 255).toInt() shl 24) or 0x00DFF6FF)
            pose.method_22909()
        }
    }

    /** Dark edge vignette via stacked ring strips (flat colors only). */
    private fun drawVignette(g: class_332, intensity: Float) {
        val w = g.method_51421(); val h = g.method_51443()
        val layers = 4
        for (k in 0 until layers) {
            // Outer layers are darkest; at intensity 1, layer 0 gets alpha 33 and layer 3 gets 8.
            val a = (intensity * 0.13f * (layers - k) / layers * 255).toInt().coerceIn(0, 255)
            if (a == 0) continue
            val c = (a shl 24) or 0x000A2233
            val t = 6
            val inset = k * t
            g.method_25294(inset, inset, w - inset, inset + t, c)
            g.method_25294(inset, h - inset - t, w - inset, h - inset, c)
            // The side strips start below the top strip and end above the bottom one, so corners
            // are not painted twice.
            g.method_25294(inset, inset + t, inset + t, h - inset - t, c)
            g.method_25294(w - inset - t, inset + t, w - inset, h - inset - t, c)
        }
    }
}
