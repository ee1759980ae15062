// Stand-in for the render system's state calls (RenderSystem, GlStateManager): the stand-in draws
// nothing, so each call only has to exist.
package com.mojang.blaze3d.systems

import com.mojang.blaze3d.platform.GlStateManager
import net.minecraft.class_2960

object RenderSystem {
    fun setShader(shader: () -> Any?) {}
    fun enableBlend() {}
    fun disableBlend() {}
    fun blendFunc(source: GlStateManager.class_4535, destination: GlStateManager.class_4534) {}
    fun defaultBlendFunc() {}
    fun depthMask(write: Boolean) {}
    fun enableCull() {}
    fun disableCull() {}
    fun enableDepthTest() {}
    fun setShaderTexture(unit: Int, texture: class_2960) {}
}
