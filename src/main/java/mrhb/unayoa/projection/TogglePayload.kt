/*
 * A client-to-server request with no fields. ProjectionNet's receiver runs
 * ProjectionManager.toggle for the sending player on the server thread.
 */
package mrhb.unayoa.projection

import mrhb.unayoa.UNayoa
import net.minecraft.class_2540
import net.minecraft.class_8710
import net.minecraft.class_9139

/** C2S: el cliente pide alternar su proyección. */
class TogglePayload : class_8710 {

    override fun method_56479(): class_8710.class_9154<TogglePayload> = TYPE

    companion object {
        val TYPE = class_8710.class_9154<TogglePayload>(UNayoa.id("toggle"))

        val CODEC: class_9139<class_2540, TogglePayload> = object : class_9139<class_2540, TogglePayload> {
            // Encode writes nothing, so decode reads nothing and returns a fresh, empty instance.
            override fun decode(buf: class_2540): TogglePayload = TogglePayload()
            override fun encode(buf: class_2540, value: TogglePayload) {}
        }
    }
}
