/*
 * Holds a player's projection on/off flag and momentum counter, which ProjectionManager changes.
 */
package mrhb.unayoa.projection

import kotlin.jvm.JvmField

/** Per-player projection state. */
class ProjState {
    @JvmField
    var active = false
    @JvmField
    var momentum = 0
}
