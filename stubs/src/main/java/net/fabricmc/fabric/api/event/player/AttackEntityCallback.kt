// Stand-in for Fabric API's attack callback: anything but PASS stops the ordinary attack.
package net.fabricmc.fabric.api.event.player

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_1269
import net.minecraft.class_1297
import net.minecraft.class_1657
import net.minecraft.class_1937

fun interface AttackEntityCallback {
    /** The stand-in has no hands or hit results to tell apart: both are null. */
    fun interact(player: class_1657, world: class_1937, hand: Any?, entity: class_1297, hit: Any?): class_1269

    companion object {
        @JvmField val EVENT = Event<AttackEntityCallback>()
    }
}
