// The stand-in game: the host's part in one short program. It loads the mod through the stand-in
// loader and runs an integrated server and a client in one process, as single player does, reading
// typed commands (one a line, '#' starts a comment) and printing what happened.
package standin

import java.awt.image.BufferedImage
import java.io.File
import java.io.PrintStream
import java.lang.reflect.Modifier
import javax.imageio.ImageIO
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.event.player.AttackEntityCallback
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.*
import net.minecraft.server.MinecraftServer

class Game(private val out: PrintStream = System.out) {
    val server = MinecraftServer()
    val client = class_310()
    val clientWorld = class_638()
    val world = class_3218(server, clientWorld)
    val renderer = class_757()
    val player: class_3222
    val clientPlayer: class_746
    var connected = true
    var fov = 0.0
    /** What the client received since the last status. */
    val received = ArrayList<class_8710>()

    init {
        Loader.start()
        player = class_3222(world).apply { local = true }
        clientPlayer = class_746(clientWorld, player.method_5628())
        for (p in listOf(player, clientPlayer)) p.method_5814(0.5, 0.0, 0.5)
        world.add(player)
        clientWorld.add(clientPlayer)
        server.method_3760().players += player
        client.field_1724 = clientPlayer
        client.field_1687 = clientWorld
        client.server = server
    }

    /**
     * Client and server take turns on one thread, client first, where Minecraft runs the
     * integrated server on its own thread; after a disconnect only the client tick event fires.
     */
    fun tick() {
        if (connected) {
            while (client.inbound.isNotEmpty()) {
                val (id, buf) = client.inbound.removeFirst()
                received += ClientPlayNetworking.receive(client, id, buf)
            }
            clientPlayer.tick()
        }
        ClientTickEvents.END_CLIENT_TICK.listeners.forEach { it.onEndTick(client) }
        if (!connected) return
        // The server player simply takes the client player's position and yaw, where Minecraft
        // moves it by packets from the client.
        player.method_5814(clientPlayer.method_23317(), clientPlayer.method_23318(), clientPlayer.method_23321())
        player.yaw = clientPlayer.yaw
        while (server.inbound.isNotEmpty()) server.inbound.removeFirst().let { (p, id, buf) -> ServerPlayNetworking.receive(server, p, id, buf) }
        while (server.tasks.isNotEmpty()) server.tasks.removeFirst().run()
        for (e in world.entities.values.toList()) {
            e.tick()
            if (e is class_1308 && e.method_29504()) e.removed = true
        }
        world.entities.values.removeIf { it.method_31481() }
        for (e in world.entities.values) for (p in server.method_3760().method_14571()) {
            if (p === e) continue
            // Tracking starts within 64 blocks of full 3D distance and stops beyond that, with no
            // per-type range or view distance, and the stop-tracking event never fires.
            val near = p.method_19538().method_1020(e.method_19538()).method_1033() <= 64
            if (!near) e.trackers.remove(p)
            else if (e.trackers.add(p)) EntityTrackingEvents.START_TRACKING.listeners.forEach { it.onStartTracking(e, p) }
        }
        ServerTickEvents.END_SERVER_TICK.listeners.forEach { it.onEndTick(server) }
        mirror()
    }

    /** The client's world follows the server's entities by id. */
    private fun mirror() {
        clientPlayer.health = player.health
        for (e in world.entities.values) {
            if (e === player) continue
            // Fields are copied straight across each tick rather than sent as spawn and update
            // packets, as Minecraft does, and any server entity that is not a player appears on
            // the client as a mob.
            val c = clientWorld.entities.getOrPut(e.method_5628()) {
                if (e is class_1657) class_1657(clientWorld, e.method_5628()) else class_1308(clientWorld, e.method_5628())
            }
            c.prevPos = c.pos
            c.pos = e.pos
            c.yaw = e.yaw
            c.field_6012 = e.field_6012
            c.method_18799(e.method_18798())
            if (c is class_1309 && e is class_1309) c.health = e.health
            if (c is class_1308 && e is class_1308) c.method_5977(e.method_5987())
        }
        for (c in clientWorld.entities.values) if (c !== clientPlayer && c.method_5628() !in world.entities) c.removed = true
        clientWorld.entities.values.removeIf { it.method_31481() }
    }

    /** A punch: the attack callback on the client, then on the server; only a PASS there deals the ordinary hit. */
    fun punch(id: Int) {
        val target = world.method_8469(id) ?: error("no entity $id")
        if (attack(clientPlayer, clientWorld, clientWorld.method_8469(id) ?: target) != class_1269.field_5811) return
        if (attack(player, world, target) == class_1269.field_5811) {
            // Unlike Minecraft's attack damage attribute and cooldown, a hit does 1 with an empty
            // hand and 4 with any item, at any rate.
            target.method_5643(player.method_48923().method_48802(player), if (player.method_6047().method_7960()) 1f else 4f)
        }
    }

    private fun attack(p: class_1657, w: class_1937, e: class_1297): class_1269 {
        for (listener in AttackEntityCallback.EVENT.listeners) {
            val result = listener.interact(p, w, null, e, null)
            if (result != class_1269.field_5811) return result
        }
        return class_1269.field_5811
    }

    fun spawn(kind: String, x: Double, y: Double, z: Double): class_1309 {
        val e = when (kind) {
            "mob" -> class_1308(world)
            "player" -> class_3222(world).also { server.method_3760().players += it }
            else -> error("spawn mob or player")
        }
        e.method_5814(x, y, z)
        e.prevPos = e.pos
        world.add(e)
        return e
    }

    /** The FOV, the world render at the player's eyes, then the HUD painted onto a screen image. */
    fun frame(path: String?): BufferedImage {
        val camera = class_4184(clientPlayer.method_30950(1f).method_1031(0.0, 1.62, 0.0), clientPlayer.yaw)
        fov = renderer.method_3196(camera, 1f, true)
        class_286.quads.clear()
        WorldRenderEvents.AFTER_TRANSLUCENT.listeners.forEach { it.afterTranslucent(WorldRenderContext(camera, 1f, class_4587())) }
        val image = BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB)
        val screen = class_332(image)
        screen.method_25294(0, 0, 480, 270, 0xFF8DB4E2.toInt())
        screen.method_25294(0, 150, 480, 270, 0xFF5A8A3C.toInt())
        HudRenderCallback.EVENT.listeners.forEach { it.onHudRender(screen, class_9779(1f)) }
        if (path != null) ImageIO.write(image, "png", File(path))
        return image
    }

    fun disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.listeners.forEach { it.onPlayDisconnect(null, client) }
        client.field_1687 = null
        client.field_1724 = null
        client.server = null
        connected = false
    }

    private val runtime = Class.forName("mrhb.unayoa.projection.ProjectionRuntime")

    /** The mod's own record, read for status: "on/12" is an open projection at momentum 12. */
    private fun projection(p: class_1657): String {
        val st = runtime.getMethod("peek", class_1657::class.java).invoke(runtime.getField("INSTANCE").get(null), p) ?: return "-"
        val active = st.javaClass.getField("active").getBoolean(st)
        return (if (active) "on/" else "off/") + st.javaClass.getField("momentum").getInt(st)
    }

    private fun frozen(e: class_1297?): String {
        val data = (e as? class_1309)?.let { runtime.getMethod("getFrozen", class_1309::class.java).invoke(null, it) } ?: return "-"
        return data.javaClass.getField("ticksLeft").getInt(data).toString()
    }

    private fun describe(p: class_8710) = p.method_56479().id.toString() +
        p.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
            .joinToString(", ", "{", "}") { it.isAccessible = true; "${it.name}=${it.get(p)}" }

    fun status() {
        out.println("player ${player.method_5628()} pos=${player.pos} health=${player.health} spectator=${player.method_7325()}" +
            " projection server=${projection(player)} client=${projection(clientPlayer)} effects=${player.effects.map { it.effect }}")
        for (e in world.entities.values) {
            if (e === player) continue
            val c = clientWorld.method_8469(e.method_5628())
            out.println("entity ${e.method_5628()} ${if (e is class_1657) "player" else "mob"} pos=${e.pos} health=${(e as class_1309).health}" +
                " ai=${if ((e as? class_1308)?.method_5987() == true) "off" else "on"} frozen server=${frozen(e)} client=${frozen(c)}" +
                (if (e is class_1657) " projection server=${projection(e)} client=${(c as? class_1657)?.let(::projection)}" else "") +
                " effects=${e.effects.map { it.effect }}")
        }
        out.println("sounds server=${world.sounds} client=${clientWorld.sounds}")
        out.println("packets client=${received.map(::describe)}")
        for (p in server.method_3760().method_14571()) if (!p.local) out.println("packets player ${p.method_5628()}=${p.received.map(::describe)}")
        out.println("frame fov=%.2f quads=%s".format(fov, class_286.quads))
        world.sounds.clear()
        clientWorld.sounds.clear()
        received.clear()
        server.method_3760().method_14571().forEach { it.received.clear() }
    }

    /** Runs one command line; false once it says quit. */
    fun run(line: String): Boolean {
        val w = line.substringBefore('#').trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (w.isEmpty()) return true
        fun int(i: Int) = w[i].toInt()
        fun num(i: Int) = w[i].toDouble()
        when (w[0]) {
            // GLFW's letter and digit keys are their ASCII codes.
            "key" -> class_304.press(w[1].uppercase()[0].code)
            "input" -> clientPlayer.field_3913.apply { field_3905 = w[1].toFloat(); field_3907 = w.getOrElse(2) { "0" }.toFloat() }
            "yaw" -> clientPlayer.yaw = w[1].toFloat()
            "hand" -> class_1799(w[1].takeIf { it != "empty" }).let { player.mainHand = it; clientPlayer.mainHand = it }
            "tick" -> repeat(if (w.size > 1) int(1) else 1) { tick() }
            "block" -> world.method_8652(class_2338(int(1), int(2), int(3)), class_2248.byName(w[4]).method_9564(), 3)
            "fill" -> for (x in int(1)..int(4)) for (y in int(2)..int(5)) for (z in int(3)..int(6))
                world.method_8652(class_2338(x, y, z), class_2248.byName(w[7]).method_9564(), 3)
            "spawn" -> out.println("spawned ${w[1]} " + spawn(w[1], num(2), num(3), num(4)).method_5628())
            "punch" -> punch(int(1))
            "hurt" -> out.println("hurt=" + player.method_5643(class_1282(w[1], w.getOrNull(3)?.let { world.method_8469(it.toInt()) }), if (w.size > 2) w[2].toFloat() else 4f))
            "spectator" -> (w[1] == "on").let { player.spectator = it; clientPlayer.spectator = it }
            "kill" -> player.health = 0f
            "tp" -> player.method_5859(num(1), num(2), num(3))
            "hud" -> client.field_1690.field_1842 = w[1] == "hide"
            "frame" -> frame(w.getOrNull(1))
            "status" -> status()
            "disconnect" -> disconnect()
            "quit" -> return false
            else -> out.println("unknown command ${w[0]}: key, input, yaw, hand, tick, block, fill, spawn, punch, hurt, spectator, kill, tp, hud, frame, status, disconnect, quit")
        }
        return true
    }
}

fun main() {
    val game = Game()
    println("u-nayoa stand-in game: one command a line, '#' starts a comment, 'quit' ends")
    for (line in generateSequence(::readLine)) {
        if (line.substringBefore('#').isNotBlank()) println("> $line")
        try {
            if (!game.run(line)) break
        } catch (e: Exception) {
            println("error: $e")
        }
    }
}
