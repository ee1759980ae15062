// Stand-in for Fabric Loader: a Java agent that reads fabric.mod.json from the class path, hands its
// mixin configs to the real Mixin library, which transforms the stand-in game's classes as they load,
// and later calls every "main" entrypoint, then every "client" one.
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.instrument.ClassFileTransformer
import java.lang.instrument.Instrumentation
import java.security.ProtectionDomain
import org.spongepowered.asm.launch.MixinBootstrap
import org.spongepowered.asm.mixin.MixinEnvironment
import org.spongepowered.asm.mixin.Mixins

object Loader {

    private val SKIP = listOf("java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/", "kotlin/", "standin/")
    private val errors = ArrayList<Throwable>()
    private var started = false

    /** Every fabric.mod.json on the class path. */
    private val mods: List<JsonObject> by lazy {
        ClassLoader.getSystemResources("fabric.mod.json").toList().map { url ->
            url.openStream().reader().use { JsonParser.parseReader(it).asJsonObject }
        }
    }

    @JvmStatic
    fun premain(args: String?, instrumentation: Instrumentation) {
        System.setProperty("mixin.service", MixinHost::class.java.name)
        System.setProperty("mixin.bootstrapService", MixinHost::class.java.name)
        MixinBootstrap.init()
        MixinEnvironment.CompatibilityLevel.MAX_SUPPORTED = MixinEnvironment.CompatibilityLevel.JAVA_17
        for (mod in mods) {
            for (entry in mod.getAsJsonArray("mixins") ?: continue) {
                if (entry.isJsonPrimitive) Mixins.addConfiguration(entry.asString)
                else if (entry.asJsonObject["environment"]?.asString in listOf(null, "*", "client"))
                    Mixins.addConfiguration(entry.asJsonObject["config"].asString)
            }
        }
        val gotoPhase = MixinEnvironment::class.java.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase::class.java)
        gotoPhase.isAccessible = true
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT)
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT)
        instrumentation.addTransformer(object : ClassFileTransformer {
            override fun transform(loader: ClassLoader?, name: String?, redefining: Class<*>?, domain: ProtectionDomain?, bytes: ByteArray): ByteArray? {
                if (loader == null || name == null || SKIP.any(name::startsWith)) return null
                return try {
                    MixinHost.transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes)
                } catch (t: Throwable) {
                    // The JVM swallows what a transformer throws: keep it so that start() fails.
                    synchronized(errors) { errors += t }
                    null
                }
            }
        })
    }

    /** Resolves the entrypoints, loads every mixin target, fails on any mixin that did not apply, then calls them once. */
    @Synchronized
    fun start() {
        if (started) return
        check(mods.isNotEmpty()) { "no fabric.mod.json on the class path" }
        val entrypoints = listOf("main", "client").associateWith { kind ->
            mods.flatMap { it.getAsJsonObject("entrypoints")?.getAsJsonArray(kind) ?: emptyList() }.map { entry ->
                val type = Class.forName(if (entry.isJsonPrimitive) entry.asString else entry.asJsonObject["value"].asString)
                // A Kotlin object is its INSTANCE field; a plain class is made with its constructor.
                type.fields.firstOrNull { it.name == "INSTANCE" }?.get(null) ?: type.getDeclaredConstructor().newInstance()
            }
        }
        for (config in Mixins.getConfigs()) config.config.targets.forEach { Class.forName(it) }
        synchronized(errors) { errors.firstOrNull()?.let { throw IllegalStateException("a mixin failed to apply", it) } }
        started = true
        entrypoints["main"]!!.forEach { (it as net.fabricmc.api.ModInitializer).onInitialize() }
        entrypoints["client"]!!.forEach { (it as net.fabricmc.api.ClientModInitializer).onInitializeClient() }
    }
}
