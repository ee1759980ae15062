// Stand-in for Minecraft's identifiers, custom payloads, codecs, packet buffers and action results
// (class_2960, class_8710, class_9139, class_2540, class_1269) and the player list (class_3324).
package net.minecraft

import java.nio.ByteBuffer

data class class_2960(private val namespace: String, private val path: String) {
    override fun toString() = "$namespace:$path"

    companion object {
        @JvmStatic fun method_60655(namespace: String, path: String) = class_2960(namespace, path)
    }
}

interface class_8710 {
    fun method_56479(): class_9154<out class_8710>

    class class_9154<T : class_8710>(val id: class_2960)
}

interface class_9139<B, V> {
    fun decode(buf: B): V
    fun encode(buf: B, value: V)
}

class class_2540 {
    /**
     * The buffer is fixed at 64 KiB with one position, so it cannot grow and needs flip between
     * writing and reading, unlike Minecraft's Netty-backed buffer with separate reader and writer
     * indices.
     */
    private val data = ByteBuffer.allocate(1 shl 16)

    /** The host's own: ends writing, so that the other side reads what was written. */
    fun flip() = apply { data.flip() }
    fun remaining() = data.remaining()

    fun readFloat() = data.getFloat()
    fun readByte() = data.get()
    fun readDouble() = data.getDouble()
    fun readBoolean() = data.get() != 0.toByte()
    fun method_10816(): Int {
        var value = 0
        var shift = 0
        while (true) {
            val b = data.get().toInt()
            value = value or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) return value
            shift += 7
        }
    }
    fun method_10804(value: Int) = apply {
        var v = value
        while (v and 0x7F.inv() != 0) {
            data.put(((v and 0x7F) or 0x80).toByte())
            v = v ushr 7
        }
        data.put(v.toByte())
    }
    fun method_52941(value: Float) = apply { data.putFloat(value) }
    fun method_52997(value: Int) = apply { data.put(value.toByte()) }
    fun method_52940(value: Double) = apply { data.putDouble(value) }
    fun method_52964(value: Boolean) = apply { data.put(if (value) 1 else 0) }
    fun method_10811() = class_2338(method_10816(), method_10816(), method_10816())
    fun method_10807(pos: class_2338) = method_10804(pos.method_10263()).method_10804(pos.method_10264()).method_10804(pos.method_10260())
}

enum class class_1269 { field_5811, field_5812 }

class class_3324 {
    val players = ArrayList<class_3222>()
    fun method_14571(): List<class_3222> = players
}
