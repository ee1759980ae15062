// Stand-in for Minecraft's vectors, boxes and block positions (class_243, class_238, class_2338).
package net.minecraft

import kotlin.math.floor
import kotlin.math.sqrt

class class_243(@JvmField val field_1352: Double, @JvmField val field_1351: Double, @JvmField val field_1350: Double) {
    fun method_1019(o: class_243) = method_1031(o.field_1352, o.field_1351, o.field_1350)
    fun method_1031(x: Double, y: Double, z: Double) = class_243(field_1352 + x, field_1351 + y, field_1350 + z)
    fun method_1020(o: class_243) = method_1031(-o.field_1352, -o.field_1351, -o.field_1350)
    fun method_1021(s: Double) = method_18805(s, s, s)
    fun method_18805(x: Double, y: Double, z: Double) = class_243(field_1352 * x, field_1351 * y, field_1350 * z)
    fun method_1026(o: class_243) = field_1352 * o.field_1352 + field_1351 * o.field_1351 + field_1350 * o.field_1350
    fun method_1036(o: class_243) = class_243(
        field_1351 * o.field_1350 - field_1350 * o.field_1351,
        field_1350 * o.field_1352 - field_1352 * o.field_1350,
        field_1352 * o.field_1351 - field_1351 * o.field_1352,
    )
    fun method_1029(): class_243 = method_1033().let { if (it < 1.0E-4) field_1353 else method_1021(1.0 / it) }
    fun method_1033() = sqrt(method_1027())
    fun method_1027() = method_1026(this)
    fun method_37267() = sqrt(field_1352 * field_1352 + field_1350 * field_1350)
    fun method_35590(to: class_243, f: Double) = method_1019(to.method_1020(this).method_1021(f))
    /**
     * Each axis is printed with two decimals, where Minecraft prints each coordinate in full.
     */
    override fun toString() = "(%.2f, %.2f, %.2f)".format(field_1352, field_1351, field_1350)

    companion object {
        @JvmField val field_1353 = class_243(0.0, 0.0, 0.0)
    }
}

/**
 * Corners are kept in the order given, where Minecraft's Box sorts each pair into min and max, so
 * callers here must pass the smaller corner first.
 */
class class_238(
    @JvmField val field_1323: Double, @JvmField val field_1322: Double, @JvmField val field_1321: Double,
    @JvmField val field_1320: Double, @JvmField val field_1325: Double, @JvmField val field_1324: Double,
) {
    fun method_989(x: Double, y: Double, z: Double) =
        class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z)
    fun method_1009(x: Double, y: Double, z: Double) =
        class_238(field_1323 - x, field_1322 - y, field_1321 - z, field_1320 + x, field_1325 + y, field_1324 + z)
    fun method_1011(d: Double) = method_1009(-d, -d, -d)

    /** The host's own: min and max along axis 0 (x), 1 (y) or 2 (z). */
    fun min(axis: Int) = doubleArrayOf(field_1323, field_1322, field_1321)[axis]
    fun max(axis: Int) = doubleArrayOf(field_1320, field_1325, field_1324)[axis]
    fun intersects(o: class_238) = (0..2).all { min(it) < o.max(it) && max(it) > o.min(it) }
    /** Every block position whose cube this box overlaps. */
    fun blocks(): List<class_2338> {
        fun range(a: Int) = floor(min(a)).toInt()..(kotlin.math.ceil(max(a)).toInt() - 1)
        return range(0).flatMap { x -> range(1).flatMap { y -> range(2).map { z -> class_2338(x, y, z) } } }
    }
}

data class class_2338(private val x: Int, private val y: Int, private val z: Int) {
    fun method_10263() = x
    fun method_10264() = y
    fun method_10260() = z

    companion object {
        @JvmStatic
        fun method_49637(x: Double, y: Double, z: Double) = class_2338(floor(x).toInt(), floor(y).toInt(), floor(z).toInt())
    }
}
