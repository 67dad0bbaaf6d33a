// Stands in for the native Spine runtime's load task (the engine's task that reads a skeleton's
// atlas and skeleton files into a SpineObject on the C++ side).
package rs.lib.mp.spine

import core.AppContext
import rs.core.RsError
import rs.core.task.Task
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Loads a skeleton into [spineObject] (a new one when none is given) from the archive at [path]:
 * "assets://dir/name.zip" is read from the app's assets, any other path from disk. The archive
 * holds the skeleton files [skelPaths] (every ".json" entry when none are named), JSON as
 * [SpineSkeletonData] reads it, and the atlas [atlasPath] (any ".atlas" entry when empty; the
 * skeleton loads without one but then has no texture). [texturePath] names the texture instead.
 * The skeleton data is kept by the manager, so later loads of the same files read nothing.
 */
class SpineObjectLoadTask(
    val spineManager: RsSpineManager,
    val path: String,
    val atlasPath: String,
    val skelPaths: Array<String>,
    spineObject: SpineObject? = null,
) : Task() {
    var spineObject: SpineObject? = spineObject
        private set

    var texturePath: String? = null

    /**
     * True when the skeleton data came from the manager's cache.
     */
    var isCachedSkeletonLoad = false
        private set

    init {
        setName("SpineObjectLoadTask($path)")
    }

    override fun doStart() {
        val key = path + "|" + skelPaths.joinToString(",")
        try {
            var data = spineManager.cached(key)
            var atlasEntry: String? = null
            if (data != null) {
                isCachedSkeletonLoad = true
                atlasEntry = atlasPath.takeIf { it.isNotEmpty() }
            } else {
                // An archive that is missing (the art is not there) loads as an empty placeholder
                // skeleton, which takes any animation, slot, skin and bone name.
                val entries = try { readArchive() } catch (e: FileNotFoundException) { null }
                if (entries == null) {
                    data = SpineSkeletonData()
                } else {
                    val names = if (skelPaths.isNotEmpty()) skelPaths.toList() else entries.keys.filter { it.endsWith(".json") }.sorted()
                    require(names.isNotEmpty()) { "No skeleton file in $path" }
                    val texts = names.map { name -> String(entries[name] ?: throw IllegalArgumentException("$name missing in $path"), Charsets.UTF_8) }
                    data = SpineSkeletonData.parse(texts)
                    atlasEntry = if (atlasPath.isNotEmpty()) atlasPath.takeIf { entries.containsKey(it) } else entries.keys.firstOrNull { it.endsWith(".atlas") }
                }
                spineManager.store(key, data)
            }
            val textureName = texturePath ?: atlasEntry?.let { "$path/$it" }
            val target = spineObject ?: SpineObject(spineManager).also { spineObject = it }
            if (target.isDisposed()) {
                cancel()
                return
            }
            target.load(data, textureName?.let { SpineAtlasTexture(it) })
        } catch (e: Exception) {
            errorFinish(RsError("spineLoadError", "Skeleton load failed, path=$path: ${e.message}", e))
            return
        }
        done()
    }

    private fun readArchive(): Map<String, ByteArray> {
        val entries = HashMap<String, ByteArray>()
        openStream().use { input ->
            ZipInputStream(input).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (!entry.isDirectory) entries[entry.name] = zip.readBytes()
                }
            }
        }
        return entries
    }

    private fun openStream(): InputStream =
        if (path.startsWith(ASSETS)) AppContext.getContext().assets.open(path.removePrefix(ASSETS))
        else File(path.removePrefix("file://")).inputStream()

    companion object {
        private const val ASSETS = "assets://"
    }
}
