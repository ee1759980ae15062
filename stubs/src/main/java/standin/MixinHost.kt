// Stand-in for Fabric Loader's Mixin service: what the real Mixin library (net.fabricmc:sponge-mixin)
// asks of the program that loads it. Classes are read as bytes from the class path, never loaded.
package standin

import java.io.InputStream
import java.net.URL
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual
import org.spongepowered.asm.launch.platform.container.IContainerHandle
import org.spongepowered.asm.logging.ILogger
import org.spongepowered.asm.logging.Level
import org.spongepowered.asm.logging.LoggerAdapterAbstract
import org.spongepowered.asm.mixin.MixinEnvironment
import org.spongepowered.asm.mixin.transformer.IMixinTransformer
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory
import org.spongepowered.asm.service.IClassBytecodeProvider
import org.spongepowered.asm.service.IClassProvider
import org.spongepowered.asm.service.IClassTracker
import org.spongepowered.asm.service.IGlobalPropertyService
import org.spongepowered.asm.service.IMixinAuditTrail
import org.spongepowered.asm.service.IMixinInternal
import org.spongepowered.asm.service.IMixinService
import org.spongepowered.asm.service.IMixinServiceBootstrap
import org.spongepowered.asm.service.IPropertyKey
import org.spongepowered.asm.service.ITransformerProvider
import org.spongepowered.asm.util.ReEntranceLock

class MixinHost : IMixinService, IClassProvider, IClassBytecodeProvider, IMixinServiceBootstrap, IGlobalPropertyService {

    companion object {
        lateinit var transformer: IMixinTransformer
        private val lock = ReEntranceLock(1)
        private val properties = HashMap<String, Any?>()
        private val loader: ClassLoader get() = ClassLoader.getSystemClassLoader()
    }

    private data class Key(val name: String) : IPropertyKey

    /** Mixin's own logger drops everything; this one prints warnings and errors. */
    private class Logger(id: String) : LoggerAdapterAbstract(id) {
        override fun getType() = "stand-in"
        override fun catching(level: Level, t: Throwable) = log(level, "Catching", t)
        override fun log(level: Level, message: String, vararg params: Any?) {
            // Only fatal, error and warning messages get through, printed to standard error with
            // each {} filled in turn by a non-throwable parameter; Fabric Loader instead passes
            // every level to its own log.
            if (level > Level.WARN) return
            var text = message
            params.filter { it !is Throwable }.forEach { text = text.replaceFirst("{}", it.toString()) }
            System.err.println("[mixin/$level] $text")
            (params.lastOrNull() as? Throwable)?.printStackTrace()
        }
        override fun log(level: Level, message: String, t: Throwable) = log(level, message, *arrayOf<Any?>(t))
        override fun <T : Throwable> throwing(t: T): T = t.also { log(Level.WARN, "Throwing", it) }
    }

    override fun getName() = "u-nayoa stand-in loader"
    override fun isValid() = true
    override fun prepare() {}
    override fun getInitialPhase() = MixinEnvironment.Phase.PREINIT
    override fun offer(internal: IMixinInternal) {
        if (internal is IMixinTransformerFactory) transformer = internal.createTransformer()
    }
    override fun init() {}
    override fun beginPhase() {}
    override fun checkEnv(bootSource: Any?) {}
    override fun getReEntranceLock() = lock
    override fun getClassProvider() = this
    override fun getBytecodeProvider() = this
    override fun getTransformerProvider(): ITransformerProvider? = null
    override fun getClassTracker(): IClassTracker? = null
    override fun getAuditTrail(): IMixinAuditTrail? = null
    override fun getPlatformAgents(): Collection<String> = emptyList()
    override fun getPrimaryContainer() = ContainerHandleVirtual(name)
    override fun getMixinContainers(): Collection<IContainerHandle> = emptyList()
    override fun getResourceAsStream(name: String): InputStream? = loader.getResourceAsStream(name)
    /**
     * The side is fixed as client in this stub, whereas Fabric Loader reports client or server
     * according to the environment it was launched in.
     */
    override fun getSideName() = "CLIENT"
    override fun getMinCompatibilityLevel() = MixinEnvironment.CompatibilityLevel.JAVA_8
    override fun getMaxCompatibilityLevel() = MixinEnvironment.CompatibilityLevel.JAVA_17
    override fun getLogger(name: String): ILogger = Logger(name)

    override fun getClassPath() = arrayOf<URL>()
    override fun findClass(name: String): Class<*> = findClass(name, true)
    override fun findClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, loader)
    override fun findAgentClass(name: String, initialize: Boolean): Class<*> = findClass(name, initialize)

    override fun getClassNode(name: String) = getClassNode(name, true)
    override fun getClassNode(name: String, runTransformers: Boolean) = getClassNode(name, runTransformers, 0)
    /**
     * runTransformers is ignored, so the node is always built from the class file as stored;
     * Fabric Loader can return the bytes after its own earlier transformations when it is true.
     */
    override fun getClassNode(name: String, runTransformers: Boolean, readerFlags: Int): ClassNode {
        val bytes = loader.getResourceAsStream(name.replace('.', '/') + ".class")?.use { it.readBytes() }
            ?: throw ClassNotFoundException(name)
        return ClassNode().also { ClassReader(bytes).accept(it, readerFlags) }
    }

    override fun getServiceClassName(): String = javaClass.name
    override fun bootstrap() {}

    override fun resolveKey(name: String): IPropertyKey = Key(name)
    @Suppress("UNCHECKED_CAST")
    override fun <T> getProperty(key: IPropertyKey): T = properties[(key as Key).name] as T
    override fun setProperty(key: IPropertyKey, value: Any?) { properties[(key as Key).name] = value }
    override fun <T> getProperty(key: IPropertyKey, defaultValue: T): T = getProperty(key) ?: defaultValue
    override fun getPropertyString(key: IPropertyKey, defaultValue: String): String = getProperty(key, defaultValue).toString()
}
