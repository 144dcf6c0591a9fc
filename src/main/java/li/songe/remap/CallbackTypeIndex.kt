package li.songe.remap

import java.io.Closeable
import java.io.File
import java.util.zip.ZipFile

/**
 * Finds classes by internal name across directories and jars, mapping names through the remapper
 * when one is given.
 */
internal class CallbackTypeIndex(private val remapper: RemapRemapper?) : Closeable {
    private val archives = mutableListOf<ZipFile>()
    /**
     * A name can have several readers, one per file or multi-release copy, and read merges them.
     * Bytes are only read on demand.
     */
    private val entries = linkedMapOf<String, MutableList<() -> ByteArray>>()
    val names: Set<String>
        get() = entries.keys

    fun add(files: Iterable<File>) {
        files.forEach { file ->
            // A classpath can name files that were never built; they hold no classes.
            if (!file.exists()) return@forEach
            if (file.isDirectory) {
                file.walkTopDown().filter { it.isFile && it.extension == "class" }.forEach {
                    addEntry(it.relativeTo(file).invariantSeparatorsPath) { it.readBytes() }
                }
                return@forEach
            }
            // Any other file is opened as a zip and held open until close, because its readers
            // run later.
            val archive = ZipFile(file)
            archives += archive
            archive.entries().asSequence()
                .filter { !it.isDirectory && it.name.endsWith(".class") }
                .forEach { entry -> addEntry(entry.name) { archive.getInputStream(entry).use { it.readBytes() } } }
        }
    }

    fun read(name: String): CallbackType? {
        val reads = entries[name] ?: return null
        // Parents and methods keep their first occurrence in add order.
        val types = reads.map { callbackType(it(), remapper) }
        return CallbackType(
            name = name,
            parents = types.flatMap { it.parents }.distinct(),
            methods = types.flatMap { it.methods }.distinctBy { it.key },
        )
    }

    // Closes every archive; the first failure is thrown with later ones suppressed.
    override fun close() {
        archives.fold(null as Exception?) { failure, archive ->
            try {
                archive.close()
                failure
            } catch (error: Exception) {
                (failure ?: error).also { if (it !== error) it.addSuppressed(error) }
            }
        }?.let { throw it }
    }

    private fun addEntry(path: String, read: () -> ByteArray) {
        // Multi-release jar entries are indexed under their plain class path.
        val classPath = if (path.startsWith("META-INF/versions/")) {
            // For example, META-INF/versions/11/a/B.class becomes a/B.class.
            path.substringAfter("META-INF/versions/").substringAfter('/')
        } else {
            path
        }
        val name = classPath.removeSuffix(".class")
        val key = remapper?.map(name) ?: name
        entries.getOrPut(key, ::mutableListOf) += read
    }
}
