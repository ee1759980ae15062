package mrhb.unayoa.projection

import java.util.Collections
import java.util.WeakHashMap
import net.minecraft.class_1297
import net.minecraft.class_1309
import net.minecraft.class_1657

/**
 * Holds per-player projection state and per-entity frozen data, kept
 * separately for the server (index 0) and the client (index 1).
 */
object ProjectionRuntime {

    /** Per-player projection state, one weak map per side. */
    private val states = arrayOf<MutableMap<class_1657, ProjState>>(
        Collections.synchronizedMap(WeakHashMap()),
        Collections.synchronizedMap(WeakHashMap()),
    )

    /** Frozen data keyed per entity, one weak map per side. */
    private val frozenMaps = arrayOf<MutableMap<class_1309, FreezeData>>(
        Collections.synchronizedMap(WeakHashMap()),
        Collections.synchronizedMap(WeakHashMap()),
    )

    /**
     * Upper bound for momentum; frame dodging starts at 6 of these 24.
     */
    const val MAX_MOMENTUM = 24

    /** 1 on the client, 0 on the server. */
    private val class_1297.side: Int get() = if (method_37908().field_9236) 1 else 0

    /**
     * Creates and stores state on first lookup, so calling this for an idle player leaves an
     * entry; use peek for read-only checks.
     */
    fun state(player: class_1657): ProjState =
        states[player.side].getOrPut(player) { ProjState() }

    /** State lookup without creating it — null means inert. */
    fun peek(player: class_1657): ProjState? = states[player.side][player]

    /** Any projection open. */
    @JvmStatic
    fun isActive(player: class_1657): Boolean = peek(player)?.active == true

    /** Intangibility is carried by the open projection alone. */
    @JvmStatic
    fun isPhasing(player: class_1657): Boolean = isActive(player)

    /** An open projection with a momentum of at least 6. */
    @JvmStatic
    fun isFrameDodging(player: class_1657): Boolean =
        peek(player)?.let { it.active && it.momentum >= 6 } == true

    /** Stores the entity's frozen data. Null clears. */
    fun setFrozen(entity: class_1309, data: FreezeData?) {
        // The side comes from the entity's world, so server and client copies of the same entity
        // never share frozen data.
        val map = frozenMaps[entity.side]
        if (data == null) map.remove(entity) else map[entity] = data
    }

    /** The entity's frozen data, or null. */
    @JvmStatic
    fun getFrozen(entity: class_1309): FreezeData? = frozenMaps[entity.side][entity]

    /** A snapshot of every frozen entity on the given side with its data. */
    fun frozenEntries(clientSide: Boolean): List<Pair<class_1309, FreezeData>> {
        val frozen = frozenMaps[if (clientSide) 1 else 0]
        // Iterating a synchronizedMap needs the map's own lock held manually, otherwise a
        // concurrent put or a weak-key purge can throw ConcurrentModificationException mid-copy.
        synchronized(frozen) {
            // Copies into a new list so callers can iterate after the lock is released.
            return frozen.map { (e, data) -> e to data }
        }
    }
}
