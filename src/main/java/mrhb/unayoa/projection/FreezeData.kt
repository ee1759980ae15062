/*
 * Per-entity freeze record: countdown, stored yaw, and the mob's AI setting from before the
 * freeze.
 */
package mrhb.unayoa.projection

import kotlin.jvm.JvmField

class FreezeData(@JvmField var ticksLeft: Int, @JvmField val yaw: Float, @JvmField val wasNoAi: Boolean = false) {
    @JvmField
    var age: Int = 0
}
