// Stand-in for Minecraft's integrated server (MinecraftServer, its player manager class_3324):
// the players, the packets that reach it and the tasks queued with execute.
package net.minecraft.server

import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3324

class MinecraftServer {
    private val players = class_3324()
    val tasks = ArrayDeque<Runnable>()
    val inbound = ArrayDeque<Triple<class_3222, class_2960, class_2540>>()

    fun method_3760() = players
    fun execute(task: Runnable) { tasks += task }
}
