// Stand-in for Fabric API's event holder: listeners in the order they were registered; the stand-in
// game calls them.
package net.fabricmc.fabric.api.event

class Event<T> {
    val listeners = ArrayList<T>()

    fun register(listener: T) { listeners += listener }
}
