// Stand-in for Minecraft's sound events (class_3414, class_3417, class_6880, class_3419): names only.
package net.minecraft

class class_3414(private val id: String) {
    override fun toString() = id
}

/**
 * This is only a plain holder, while Minecraft's is an interface with direct and reference kinds.
 */
class class_6880<T>(private val value: T) {
    fun comp_349() = value
}

object class_3417 {
    @JvmField val field_14703 = class_3414("field_14703")
    @JvmField val field_26942 = class_3414("field_26942")
    @JvmField val field_19344 = class_3414("field_19344")
    @JvmField val field_15081 = class_3414("field_15081")
    @JvmField val field_38830 = class_3414("field_38830")
    @JvmField val field_14843 = class_3414("field_14843")
    @JvmField val field_26980 = class_3414("field_26980")
    @JvmField val field_14706 = class_3414("field_14706")
    @JvmField val field_15204 = class_6880(class_3414("field_15204"))
}

enum class class_3419 { field_15248, field_15245 }
