package mrhb.unayoa

import java.io.OutputStream
import java.io.PrintStream
import mrhb.unayoa.projection.ProjState
import mrhb.unayoa.projection.ProjectionRuntime
import net.minecraft.class_1308
import net.minecraft.class_1309
import org.junit.jupiter.api.AfterEach
import standin.Game

/** Drives the stand-in game, with the mod loaded as the program loads it, the way a player would. */
abstract class GameHarness {
    val game = Game(PrintStream(OutputStream.nullOutputStream()))
    val player get() = game.player

    @AfterEach
    fun leave() {
        if (game.connected) game.disconnect()
    }

    fun run(vararg lines: String) = lines.forEach { game.run(it) }

    fun server(): ProjState = ProjectionRuntime.peek(game.player)!!
    fun client(): ProjState = ProjectionRuntime.peek(game.clientPlayer)!!

    /** Opens a projection with R; two ticks later both sides know, and the player stands still. */
    fun project() = run("key R", "tick 2")

    /** Walks forward until the server's momentum reaches [momentum]. */
    fun walkTo(momentum: Int) {
        run("input 1")
        repeat(400) { if (server().momentum < momentum) game.tick() }
    }

    fun mob(z: Double) = (game.spawn("mob", 0.5, 0.0, z) as class_1308).also { game.tick() }

    fun frozen(e: class_1309) = ProjectionRuntime.getFrozen(e)

    inline fun <reified T> packets() = game.received.filterIsInstance<T>()

    fun sounds(name: String) = game.world.sounds.count { it.startsWith("$name@") }
}
