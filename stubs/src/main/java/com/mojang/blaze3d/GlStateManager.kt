// Stand-in for the render system's blend factors (GlStateManager).
package com.mojang.blaze3d.platform

object GlStateManager {
    enum class class_4535 { SRC_ALPHA }
    enum class class_4534 { ONE }
}
