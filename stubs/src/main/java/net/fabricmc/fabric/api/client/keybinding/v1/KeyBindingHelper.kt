// Stand-in for Fabric API's key binding registration: a class_304 listens to the keyboard once made.
package net.fabricmc.fabric.api.client.keybinding.v1

import net.minecraft.class_304

object KeyBindingHelper {
    @JvmStatic fun registerKeyBinding(binding: class_304) = binding
}
