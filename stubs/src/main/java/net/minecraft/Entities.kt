// Stand-in for Minecraft's entities (class_1297 and its living, mob and player kinds), damage,
// status effects, item stacks and player input: plain movement with gravity, friction and block
// collisions, health, and a mob that walks to the nearest player and hits it.
package net.minecraft

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

open class class_1297(private val world: class_1937, private val id: Int = nextId++) {
    var pos: class_243 = class_243.field_1353
    var prevPos = pos
    var yaw = 0f
    @JvmField var field_6012 = 0
    private var velocity = class_243.field_1353
    @JvmField var field_6037 = false
    var removed = false
    var onGround = false
    open val height = 1.8f
    /** The server players that track this entity. */
    val trackers = LinkedHashSet<class_3222>()

    fun method_5628() = id
    fun method_37908() = world
    fun method_23317() = pos.field_1352
    fun method_23318() = pos.field_1351
    fun method_23321() = pos.field_1350
    fun method_19538() = pos
    fun method_30950(delta: Float) = prevPos.method_35590(pos, delta.toDouble())
    fun method_5829() = class_238(pos.field_1352 - 0.3, pos.field_1351, pos.field_1350 - 0.3, pos.field_1352 + 0.3, pos.field_1351 + height, pos.field_1350 + 0.3)
    /**
     * Unlike Minecraft, where width comes from the entity type's dimensions, every kind here is
     * 0.6 wide.
     */
    fun method_17681() = 0.6f
    fun method_17682() = height
    fun method_36454() = yaw
    fun method_18798() = velocity
    fun method_18799(v: class_243) { velocity = v }
    fun method_18800(x: Double, y: Double, z: Double) { velocity = class_243(x, y, z) }
    fun method_5814(x: Double, y: Double, z: Double) { pos = class_243(x, y, z) }
    open fun method_5859(x: Double, y: Double, z: Double) = method_5814(x, y, z)
    /** Sprinting changes nothing in the stand-in's movement. */
    fun method_5728(value: Boolean) {}
    fun method_5854(): class_1297? = null
    fun method_5681() = false
    open fun method_5805() = !removed
    fun method_31481() = removed
    open fun method_5643(source: class_1282, amount: Float) = false
    fun method_48923() = class_8109

    /** The movement left once blocks are in the way: y first, then x, then z. */
    fun method_17835(movement: class_243): class_243 {
        // Unlike Minecraft, there is no stepping up and no block shapes: any non-air block counts
        // as a full cube, and a block the box already overlaps by more than 1.0E-7 along the axis
        // is ignored.
        val d = doubleArrayOf(movement.field_1352, movement.field_1351, movement.field_1350)
        var box = method_5829()
        for (axis in intArrayOf(1, 0, 2)) {
            val step = DoubleArray(3).also { it[axis] = d[axis] }
            val moved = box.method_989(step[0], step[1], step[2])
            val swept = class_238(minOf(box.field_1323, moved.field_1323), minOf(box.field_1322, moved.field_1322), minOf(box.field_1321, moved.field_1321),
                maxOf(box.field_1320, moved.field_1320), maxOf(box.field_1325, moved.field_1325), maxOf(box.field_1324, moved.field_1324))
            for (p in swept.blocks()) {
                if (world.method_8320(p).method_26215()) continue
                val low = intArrayOf(p.method_10263(), p.method_10264(), p.method_10260())[axis].toDouble()
                if (d[axis] > 0 && low >= box.max(axis) - 1.0E-7) d[axis] = minOf(d[axis], low - box.max(axis))
                if (d[axis] < 0 && low + 1 <= box.min(axis) + 1.0E-7) d[axis] = maxOf(d[axis], low + 1 - box.min(axis))
            }
            step[axis] = d[axis]
            box = box.method_989(step[0], step[1], step[2])
        }
        return class_243(d[0], d[1], d[2])
    }

    fun move(movement: class_243) {
        val m = method_17835(movement)
        onGround = movement.field_1351 < 0 && m.field_1351 != movement.field_1351
        pos = pos.method_1019(m)
        velocity = class_243(
            if (m.field_1352 != movement.field_1352) 0.0 else velocity.field_1352,
            if (m.field_1351 != movement.field_1351) 0.0 else velocity.field_1351,
            if (m.field_1350 != movement.field_1350) 0.0 else velocity.field_1350,
        )
    }

    open fun tick() {
        prevPos = pos
        field_6012++
    }

    companion object {
        var nextId = 0
    }
}

open class class_1309(world: class_1937, id: Int = class_1297.nextId++) : class_1297(world, id) {
    var health = 20f
    var mainHand = class_1799(null)
    val effects = ArrayList<class_1293>()

    fun method_6047() = mainHand
    fun method_6092(effect: class_1293): Boolean {
        // A same-kind effect is replaced outright here, where Minecraft upgrades the existing
        // instance instead.
        effects.removeIf { it.effect == effect.effect }
        return effects.add(effect)
    }
    fun method_29504() = health <= 0f
    fun method_6113() = false
    fun method_6128() = false
    override fun method_5805() = super.method_5805() && !method_29504()
    override fun method_5643(source: class_1282, amount: Float): Boolean {
        // Unlike Minecraft, there is no armor and no invulnerability ticks: each hit takes its
        // full amount, down to 0 health.
        if (!method_5805()) return false
        health = maxOf(0f, health - amount)
        return true
    }

    /** One step along the horizontal direction (x, z): acceleration, collisions, gravity and friction. */
    fun travel(x: Double, z: Double) {
        // The constants here ignore Minecraft's block slipperiness and speed attribute. From rest
        // on the ground with x=1, velocity x is 0.1 for the move and 0.0546 after friction.
        val accel = if (onGround) 0.1 else 0.02
        method_18799(method_18798().method_1031(x * accel, 0.0, z * accel))
        move(method_18798())
        val friction = if (onGround) 0.546 else 0.91
        method_18799(method_18798().method_18805(friction, 0.98, friction).method_1031(0.0, -0.0784, 0.0))
    }

    override fun tick() {
        super.tick()
        // Effects only count down and do nothing else; one added with duration 3 is gone on the
        // third tick.
        effects.removeIf { --it.duration <= 0 }
    }
}

open class class_1308(world: class_1937, id: Int = class_1297.nextId++) : class_1309(world, id) {
    private var aiDisabled = false
    private var cooldown = 0
    override val height = 1.95f

    fun method_5987() = aiDisabled
    fun method_5977(value: Boolean) { aiDisabled = value }

    override fun tick() {
        super.tick()
        if (cooldown > 0) cooldown--
        var x = 0.0
        var z = 0.0
        // Every mob here hunts players, unlike Minecraft's MobEntity, whose goals decide what it
        // does. It walks toward the nearest live non-spectator player if that player is under 16
        // blocks away horizontally, and hits it for 2 every 20 ticks when close.
        val target = if (aiDisabled) null else method_37908().method_18456()
            .filter { it.method_5805() && !it.method_7325() }
            .minByOrNull { it.method_19538().method_1020(pos).method_1033() }
        if (target != null) {
            val to = target.method_19538().method_1020(pos)
            val dist = to.method_37267()
            if (dist < 1.5 && abs(to.field_1351) < 2) {
                if (cooldown == 0) {
                    target.method_5643(class_1282("mob", this), 2f)
                    cooldown = 20
                }
            } else if (dist < 16) {
                x = to.field_1352 / dist
                z = to.field_1350 / dist
                yaw = Math.toDegrees(atan2(-x, z)).toFloat()
            }
        }
        travel(x, z)
    }
}

open class class_1657(world: class_1937, id: Int = class_1297.nextId++) : class_1309(world, id) {
    var spectator = false
    private val abilities = class_1656()

    fun method_7325() = spectator
    fun method_31549() = abilities
    override fun method_5643(source: class_1282, amount: Float) = !method_7325() && super.method_5643(source, amount)
}

class class_3222(world: class_3218, id: Int = class_1297.nextId++) : class_1657(world, id) {
    /** The local player's connection leads to the client; any other player's records what it received. */
    var local = false
    val received = ArrayList<class_8710>()

    fun method_51469() = method_37908() as class_3218
    override fun method_5859(x: Double, y: Double, z: Double) {
        super.method_5859(x, y, z)
        // The client copy is moved directly here, where Minecraft sends the client a position
        // packet.
        if (local) class_310.method_1551().field_1724?.method_5814(x, y, z)
    }
}

class class_746(world: class_638, id: Int) : class_1657(world, id) {
    @JvmField val field_3913 = class_744()

    /** Movement input, turned along the yaw, becomes velocity. */
    override fun tick() {
        super.tick()
        val forward = field_3913.field_3905.toDouble()
        val sideways = field_3913.field_3907.toDouble()
        val scale = maxOf(1.0, sqrt(forward * forward + sideways * sideways))
        val yawRad = Math.toRadians(method_36454().toDouble())
        travel((sideways * cos(yawRad) - forward * sin(yawRad)) / scale, (forward * cos(yawRad) + sideways * sin(yawRad)) / scale)
    }
}

class class_744 {
    @JvmField var field_3907 = 0f
    @JvmField var field_3905 = 0f
}

class class_1656 {
    @JvmField var field_7479 = false
}

class class_1799(val item: String?) {
    fun method_7960() = item == null
}

class class_1293(val effect: String, var duration: Int, amplifier: Int, ambient: Boolean, visible: Boolean)

object class_1294 {
    @JvmField val field_5909 = "slowness"
}

class class_1282(private val type: String, private val attacker: class_1297?) {
    fun method_49708(key: String) = type == key
    fun method_5529() = attacker
}

/** Damage-type keys; the stand-in names each by its field. */
object class_8111 {
    @JvmField val field_42340 = "field_42340"
    @JvmField val field_42341 = "field_42341"
    @JvmField val field_42345 = "field_42345"
    @JvmField val field_42346 = "field_42346"
}

object class_8109 {
    fun method_48802(player: class_1657) = class_1282("player", player)
}
